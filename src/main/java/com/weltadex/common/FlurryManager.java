/*
 * Starts the Flurry SDK with an API key taken from the downloaded config, or from a built-in
 * per-application table when the config has none, and forwards single-name events to Flurry. The
 * three-argument event form does nothing.
 */
package com.weltadex.common;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryManager implements AnalyticsManager {

    private String ANALYTICS_ID_KEY = "flurry_id";


    @Override
    public void initialize(Context context, String applicationId) {
        Map<String, String> defaultAnalyticsIdMap = new HashMap<String, String>();
        defaultAnalyticsIdMap.put("AFV","YOUR_FLURRY_API_KEY");
        String defaultAnalyticsId = defaultAnalyticsIdMap.get(applicationId);

        // An empty or absent flurry_id selects the table entry, which is null for any application
        // id other than AFV.
        String resolvedAnalyticsId = (AppConfig.getString(ANALYTICS_ID_KEY, "").
                equalsIgnoreCase("")) ? defaultAnalyticsId :
                AppConfig.getString(ANALYTICS_ID_KEY, "");

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(context, resolvedAnalyticsId);
    }

    @Override
    public void sendEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        //Not supported
    }
}
