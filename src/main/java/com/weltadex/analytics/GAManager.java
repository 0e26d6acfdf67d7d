/*
 * Reports events to Google Analytics as screen views named appId:action, dispatching locally every
 * 1800 seconds. The tracker is created only on the first initialize in the process, using the
 * tracking id looked up by app name unless the config supplies one; later calls only update appId.
 */
package com.weltadex.analytics;

import android.content.Context;

import com.weltadex.dash.actclient.AppConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GAManager implements AnalyticsManager {

    private static Tracker mTracker;
    private String ANALYTICS_ID_KEY = "google_analytics_id";
    /**
     * Prefix of each screen name; stays Unknown until initialize receives a non-null, non-empty
     * app name.
     */
    private static String appId = "Unknown";

    @Override
    public void initialize( Context context, String appName)  {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analytics.setLocalDispatchPeriod(1800);
            HashMap<String, String> keyMap = new HashMap<String, String>();
            keyMap.put("AFV", "UA-00000000-1");
            keyMap.put("ADV", "UA-00000000-2");
            // An app name that is not in the map gives null here unless the config supplies an id.
            String key = keyMap.get(appName);
            // A configured tracking id takes precedence over the built-in ones
            if(!AppConfig.getString(ANALYTICS_ID_KEY, "").equalsIgnoreCase(""))
                key = AppConfig.getString(ANALYTICS_ID_KEY, "");
            mTracker = analytics.newTracker(key);
        }
        if ((appName != null) && (!appName.isEmpty())) {
            appId = appName;
        }
    }

    public void sendEvent(String category, String action, String label) {

    }

    @Override
    public void sendEvent(String action) {
        if (mTracker == null) return;

        // With appId AFV and action Menu_FAQ, the screen name becomes AFV:Menu_FAQ, and an empty
        // screen-view hit carries it.
        mTracker.setScreenName(appId + ":" + action);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
