/*
 * Maps the mediation consent status onto IronSource's single consent flag; consent strings are not
 * supported, so setting one has no effect.
 */
package com.bribetra.sdk.ironsource;

import android.content.Context;

import com.bribetra.sdk.mediation.consent.ConsentSupport;
import com.bribetra.sdk.model.consent.ConsentStatus;
import com.ironsource.mediationsdk.IronSource;

public final class ConsentHandler implements ConsentSupport {

    @Override
    public String getVendorId() {
        return "ironsource-ltd";
    }

    @Override
    public final boolean isConsentStringSupported() {
        return false;
    }

    @Override
    public void onConsentChanged(final Context context, final ConsentStatus status) {
        // Only accepted and declined change the SDK flag; any other status leaves the previous
        // setting in place.
        if (status == ConsentStatus.ACCEPTED) {
            IronSource.setConsent(true);
        } else if (status == ConsentStatus.DECLINED) {
            IronSource.setConsent(false);
        }
    }

    @Override
    public void setConsentString(Context context, String value) {

    }
}
