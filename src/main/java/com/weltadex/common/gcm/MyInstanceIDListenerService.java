/*
 * When the instance ID token is refreshed, this starts RegistrationIntentService, which fetches
 * the new token and re-registers it with the controller if it differs from the stored one.
 */
package com.weltadex.common.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's controller that it changed.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
