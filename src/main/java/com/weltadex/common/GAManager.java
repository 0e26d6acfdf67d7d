/*
 * Sends each named event to Google Analytics as a screen view titled with the application id,
 * using one tracker shared by all instances. initialize creates that tracker on its first call
 * only and records the application id on every call, and sendEvent does nothing until a tracker
 * exists.
 */
package com.weltadex.common;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class GAManager implements AnalyticsManager {

    private String ANALYTICS_ID_KEY = "google_analytics_id";
    private static Tracker mTracker;
    private static String appId = "Unknown";

    @Override
    public void initialize(Context context, String applicationId) {
        // The tracker is static, so later initialize calls keep the tracking id chosen on the
        // first call even if the application id differs.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(
                    context
            );
            // Hits are held locally and dispatched in batches every 1800 seconds.
            analytics.setLocalDispatchPeriod(1800);
            Map<String, String> defaultAnalyticsIdMap = new HashMap<String, String>();
            defaultAnalyticsIdMap.put("AFV","YOUR_GA_TRACKING_ID_AFV");
            defaultAnalyticsIdMap.put("ADV","YOUR_GA_TRACKING_ID_ADV");
            String defaultAnalyticsId = defaultAnalyticsIdMap.get(applicationId);

            String resolvedAnalyticsId = (AppConfig.getString(ANALYTICS_ID_KEY, "").
                    equalsIgnoreCase("")) ? defaultAnalyticsId :
                    AppConfig.getString(ANALYTICS_ID_KEY, "");
            mTracker = analytics.newTracker(resolvedAnalyticsId);
        }

        // A null or empty id keeps the earlier value, which starts as "Unknown".
        if (applicationId != null && !applicationId.isEmpty()) appId = applicationId;
    }

    @Override
    public void sendEvent(String event) {
        if (mTracker == null) return;

        // Example: appId "AFV" and event "connect" send a screen view named "AFV:connect".
        mTracker.setScreenName(appId + ":" + event);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        //Not supported
    }
}
