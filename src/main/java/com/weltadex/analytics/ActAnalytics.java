/*
 * Routes app analytics events to one backend chosen by the analytics_delegate config value, and
 * caps a separate stream of events at a per-day count. init must run first: it picks the
 * AnalyticsManager, stores the context and preferences, and reads the daily limit. The report
 * methods all go through the static manager and swallow any exception, so calls made before init
 * send nothing. reportActEvent keeps a counter in shared preferences that restarts when the stored
 * date differs from today.
 */
package com.weltadex.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActAnalytics {
    private static final String TAG = "ActAnalytics";
    public static final String ANALYTICS_SETTINGS = "analytics_settings";
    public static final String CURRENT_ACTCLIENT_ANALYTICS_COUNT = "current_actclient_analytics_count";
    public static final String LAST_ACTCLIENT_ANALYTICS_DATE = "last_actclient_analytics_date";


    /**
     * Set by init and read by every report method; these stay null until init gets past
     * manager.initialize.
     */
    private static AnalyticsManager manager;
    private static Context ctx;
    private static SharedPreferences sharedPreferences;
    /**
     * Daily cap for reportActEvent, read from max_daily_client_analytics with a default of 300.
     */
    private static int dailyActclientAnalyticsLimit;

    public static void init(final Context context, String appCode) {
        try {
            String analyticsDelegate = AppConfig.getString("analytics_delegate", "firebase_analytics");

            if (analyticsDelegate.equalsIgnoreCase("flurry") == true) {

            } else if (analyticsDelegate.equalsIgnoreCase("google_analytics") == true) {

                manager = new GAManager();


            }else if (analyticsDelegate.equalsIgnoreCase("kochava") == true) {


            } else if (analyticsDelegate.equalsIgnoreCase("firebase_analytics") == true) {

                manager = new FirebaseManager();

            }

            // The backend is initialised before ctx and the preferences are stored, so an
            // exception here leaves them null and reportActEvent then returns early.
            manager.initialize(context, appCode);
            ctx = context;
            sharedPreferences = context.getSharedPreferences(ANALYTICS_SETTINGS, Context.MODE_PRIVATE);
            dailyActclientAnalyticsLimit = AppConfig.getInt("max_daily_client_analytics", 300);
            // Client analytics are switched on unless disable_actclient_analytics is set to a
            // non-zero value.
            if (AppConfig.getInt("disable_actclient_analytics", 0) == 0)
                ActAPI.actClientEnableAnalytics();
        } catch(Exception e) {
            Log.e(TAG, "Exception during init" + e.getMessage());
        }
    }

    /**
     * Any exception from the backend is dropped, so a reporting failure does not reach the caller.
     */
    public static void reportEvent(String category, String action, String label) {
        try {
            manager.sendEvent(category, action, label);
        } catch(Exception e) {}
    }

    public static void reportEvent(String event_name) {
        try {
            manager.sendEvent(event_name);
        } catch(Exception e) {}
    }


    /**
     * Sends event_name through the single-argument sendEvent only while today's count is below the
     * limit; with a limit of 300, a stored count of 299 becomes 300 and the event is sent, and the
     * next call sees 300 and returns.
     */
    public static void reportActEvent(String event_name, String vpnState) {

        try {
            if (manager == null || ctx == null || event_name == null) {
                Log.e(TAG, "obj or ctx or event_name is NULL");
                return;
            }

            int currentCount = getCurrentActclientAnalyticsCount();
            if (currentCount >= dailyActclientAnalyticsLimit) {
                return;
            }

            // The count is saved before sending, so an event whose send fails still uses up one
            // slot.
            sharedPreferences.edit().putInt(CURRENT_ACTCLIENT_ANALYTICS_COUNT, ++currentCount).apply();

            reportEvent(event_name);
        } catch (Exception e) {}
    }

    /**
     * Returns the stored count only when the stored date equals today's yyyy-MM-dd in the default
     * time zone; otherwise it records today and returns 0 without clearing the stored count, which
     * reportActEvent then overwrites with 1.
     */
    private static int getCurrentActclientAnalyticsCount() {
        int currentCount = sharedPreferences.getInt(CURRENT_ACTCLIENT_ANALYTICS_COUNT, 0);
        String today = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
        if (today.equals(sharedPreferences.getString(LAST_ACTCLIENT_ANALYTICS_DATE, null))) {
            return currentCount;
        }

        sharedPreferences.edit().putString(LAST_ACTCLIENT_ANALYTICS_DATE, today).apply();
        return 0;
    }

}
