/*
 * Sends each event to Firebase Analytics under its own name, with the same string as the value of
 * a "click" parameter, and echoes it to the debug log.
 */
package com.weltadex.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseManager  implements AnalyticsManager {

    private final String TAG = "FirebaseAnalytics";
    /**
     * Static, so all instances share the client from the latest initialize; both sendEvent methods
     * dereference it, so initialize must come first.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void initialize(Context context, String appName) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void sendEvent(String category, String action, String label) {

        // Only the category is reported, as the event name
        Bundle bundle = new Bundle();
        bundle.putString("click", category);
        mFirebaseAnalytics.logEvent(category, bundle);

        Log.d(TAG, category);
    }

    @Override
    public void sendEvent(String action) {

        Bundle bundle = new Bundle();
        bundle.putString("click", action);
        mFirebaseAnalytics.logEvent(action, bundle);

        Log.d(TAG, action);
    }
}
