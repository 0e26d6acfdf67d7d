/*
 * Receives push messages and turns each one into a local notification, reading the product code,
 * body, title, icon resource and tag from the message bundle.
 */
package com.weltadex.common.gcm;

import android.os.Bundle;
import android.util.Log;

import com.weltadex.common.NotificationHelper;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmMessageHandler extends GcmListenerService {
    private static final String TAG = "GcmMessageHandler";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i(TAG, "Received message: from:" + from + ", data:" + data);
        try {
            // Missing string keys come back as null, and a missing icon or tag falls back to 0;
            // any exception is printed and dropped.
            NotificationHelper.notify(getBaseContext(),
                    data.getString("product_code"), data.getString("body"),
                    data.getString("title"), Integer.parseInt(data.getString("notifIconResId", "0")),
                    Integer.parseInt(data.getString("tag", "0")));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
