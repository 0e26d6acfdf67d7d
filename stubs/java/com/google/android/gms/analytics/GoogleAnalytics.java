/*
 * Stand-in for Google Analytics (play-services-analytics 8.4.0 is served, but fails under
 * Robolectric against the newer play-services-basement the other libraries need). Trackers hand
 * their hits here; the real library stores them and sends them every dispatch period. Here there is
 * nowhere to send them: each hit is written to the log (tag "GAv4").
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Seconds between dispatches of the stored hits; nothing is dispatched here. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    void store(Map<String, String> hit) {
        Log.v("GAv4", "Hit: " + hit);
    }
}
