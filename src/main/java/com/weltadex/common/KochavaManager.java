/*
 * Configures the Kochava tracker with an app GUID from the downloaded config, falling back to a
 * built-in table keyed by application id, and sends named events with empty event data. The
 * category/action/label form does nothing.
 */
package com.weltadex.common;

import android.content.Context;

import com.kochava.base.Tracker;

import java.util.HashMap;
import java.util.Map;

public class KochavaManager implements AnalyticsManager {

    private String ANALYTICS_ID_KEY = "kochava_id";

    @Override
    public void initialize(Context context, String applicationId) {
        Map<String, String> defaultAnalyticsIdMap = new HashMap<String, String>();
        defaultAnalyticsIdMap.put("AFV","YOUR_KOCHAVA_APP_GUID");
        String defaultAnalyticsId = defaultAnalyticsIdMap.get(applicationId);

        // Any application id other than AFV with no kochava_id in the config yields a null GUID.
        String resolvedAnalyticsId = (AppConfig.getString(ANALYTICS_ID_KEY, "").
                equalsIgnoreCase("")) ? defaultAnalyticsId :
                AppConfig.getString(ANALYTICS_ID_KEY, "");
        Tracker.configure(new Tracker.Configuration(context)
                .setAppGuid(resolvedAnalyticsId));
    }

    @Override
    public void sendEvent(String event) {
        Tracker.sendEvent(event, "");
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        //Not supported
    }
}
