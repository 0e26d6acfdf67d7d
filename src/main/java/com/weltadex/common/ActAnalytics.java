/*
 * Chooses one analytics backend from app configuration and forwards every event report to it
 * through a single static instance. init must run before either reportEvent, because both call the
 * manager that init stores.
 */
package com.weltadex.common;

import android.content.Context;

public class ActAnalytics {

    private static AnalyticsManager analyticsManager;


    public static void init(Context context, String key) {

        String analyticsDelegate=AppConfig.getString("analytics_delegate","firebase_analytics");

        if(analyticsDelegate.equalsIgnoreCase("flurry")) {
            analyticsManager=new FlurryManager();
        } else if(analyticsDelegate.equalsIgnoreCase("google_analytics")) {
            analyticsManager=new GAManager();
        } else if(analyticsDelegate.equalsIgnoreCase("kochava")) {
            analyticsManager=new KochavaManager();
        } else if(analyticsDelegate.equalsIgnoreCase("firebase_analytics")) {
            analyticsManager=new FirebaseManager();
        }

        analyticsManager.initialize(context,key);

    }

    public static void reportEvent(String category, String action, String label) {
        analyticsManager.sendEvent(category, action, label);
    }

    public static void reportEvent(String action) {
        // Passes the action as the category, with a fixed action "Screen" and label "1", instead
        // of using the interface's one-argument sendEvent.
        analyticsManager.sendEvent(action, "Screen", "1");
    }
}
