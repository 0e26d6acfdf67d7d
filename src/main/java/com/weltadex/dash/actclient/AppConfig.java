/*
 * Holds app-wide settings downloaded from the control plane as one JSON object, read through typed
 * getters that return the caller's default whenever the object or key is missing or has the wrong
 * type. init records the UUID and helper, opens the preferences and queues a refresh. Because that
 * request answers later, init then falls back to the copy persisted by the last successful
 * refresh. A successful response goes through saveAppConfig, which persists the object, reloads it
 * into the static config and calls the helper for registered keys whose values changed. All state
 * is static, and nothing is fetched until init has set the UUID.
 */
package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.common.ads.IAppHelper;
import com.weltadex.dash.actclient.ActAPI;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    /**
     * Key strings passed as the field argument of the getters. Inside this class only
     * CONFIG_REFRESH_INTERVAL, VPN_TIMEOUT_INTERVAL and DEBUG_AD_NETWORK are read from the config,
     * while LAST_CONFIG_REFRESH_TIMESTAMP is kept in the preferences file rather than in the
     * config.
     */
    public static final String NEXT_ADINFO_INTERVAL = "next_adinfo_interval";
    public static final String ADINFO_VIEW_TIMESTAMP = "last_adinfo_view_timestamp";
    public static final String ADINFO_INTERVAL_START = "ad_info_interval_start";
    public static final String ADINFO_INTERVAL_MAX =  "ad_info_interval_max";
    public static final String ADINFO_INTERVAL_INC_FACTOR = "ad_info_interval_inc_factor";
    public static final String AD_VIEW_TIMESTAMP = "last_ad_view_timestamp";
    public static final String AD_SLIDER_CONFIG = "ad_slider_configuration";
    public static final String APP_RATING_START = "app_rating_start";
    public static final String NEXT_APP_RATING_INTERVAL = "next_app_rating_interval";
    public static final String APP_RATING_INTERVAL = "app_rating_interval";
    public static final String APP_RATING_VIEW_TIMESTAMP = "last_app_rating_view_timestamp";
    public static final String MIN_LAUNCHES_AD_RATING_PROMPT = "min_launches_for_rating_prompt";
    public static final String FORCE_REWARD_NORMAL_ADS = "force_reward_normal_ads";
    public static final String BANNER_CONFIG_KEY = "primary_banner_ads_vendor";
    public static final String BANNER_ADMOB_VALUE = "admob";
    public static final String BANNER_BRIBETRA_VALUE = "bribetra";
    public static final String AD_INTERVAL = "ad_interval";
    public static final String USAGE_SOFT_LIMIT = "soft_limit";
    public static final String USAGE_SOFT_LIMIT_MSG = "soft_limit_msg";
    public static final String USAGE_HARD_LIMIT = "hard_limit";
    public static final String USAGE_HARD_LIMIT_MSG = "hard_limit_msg";
    public static final String AD_START = "ad_start";
    public static final String SKIP_AD_TIMEOUT = "skip_ad_timeout";
    public static final String AD_ATTEMPT_TIMEOUT = "ad_attempt_timeout";
    public static final String MAX_SESSION_REWARD_MINUTES = "max_session_reward_minutes";
    public static final String MAX_SINGLE_REWARD_MINUTES = "max_single_reward_minutes";
    public static final String HAS_RATED_APP_KEY = "hasRatedApp";
    public static final String USAGE_BYTES_FROM = "usage_bytes_from";
    public static final String LAST_AD_ATTEMPT_BYTES = "last_ad_attempt_bytes";
    public static final String REWARD_MINUTES_CYCLE = "reward_minutes_cycle";
    public static final String DISABLE_AD_MODE = "disable_ad_mode";
    public static final String REWARD_CONSUME_TYPE = "reward_consume_type";
    public static final String INTERSTITIAL_REWARD_MINUTES = "interstitial_ad_reward_minutes";
    public static final String INTERSTITIAL_MINUTES_CYCLE = "interstitial_ad_reward_minutes_cycle";
    public static final String CUSTOM_MAX_REWARD_MINUTES = "custom_max_reward_minutes";
    public static final String MAX_ACCELS_TO_SHOTGUN = "max_accels_to_shotgun";
    public static final String SHOW_REWARDED_FOR_INTERSTITIAL = "show_rewarded_for_interstitial";
    public static final String COMMERCIAL_BREAK_AD_AGE_MAX = "commercial_break_ad_age_max";
    public static final String COMMERCIAL_BREAK_ADS_MAX = "commercial_break_ads_max";
    public static final String ENABLE_COMMERCIAL_BREAK_CONNECT = "enable_commercial_break_connect";
    public static final String COMMERCIAL_BREAK_DURATION = "commercial_break_duration";
    public static final String COMMERCIAL_BREAK_AUTO_CLOSE = "commercial_break_auto_close";
    public static final String COMMERCIAL_BREAK_REWARD_MINUTES = "commercial_break_reward_minutes";
    public static final String FIRST_VIEW_REWARD_MINUTES = "first_view_reward_minutes";
    public static final String AD_PRELOAD_INTERVAL = "ad_preload_interval";
    public static final String CONFIG_REFRESH_INTERVAL = "config_refresh_interval";
    public static final String USE_CONTROLLER_IPS = "use_controller_ips";
    public static final String APP_CONFIG_FROM_CONTROLLER = "app_config_from_controller";
    /**
     * Name of the private preferences file holding the serialized config under
     * GLOBAL_APP_CONFIG_KEY and the last refresh time under LAST_CONFIG_REFRESH_TIMESTAMP.
     */
    private static final String APP_CONFIG_PREFS = "app_config";
    public static final String ANALYTICS_KEY = "analytics_delegate";
    public static final String ANALYTICS_GA = "google_analytics";
    public static final String ANALYTICS_KOCHAVA = "kochava";
    public static final String ANALYTICS_FLURRY = "flurry";
    public static final String ANALYTICS_FIREBASE = "firebase_analytics";
    /**
     * Stored in seconds since the epoch, and written only after an "ok" response, so failed
     * refreshes never push back the next attempt.
     */
    public static final String LAST_CONFIG_REFRESH_TIMESTAMP = "last_config_refresh_timestamp";
    /**
     * Preference key whose value is the whole config, written with JSONObject.toString and parsed
     * back by loadAppConfig.
     */
    private static final String GLOBAL_APP_CONFIG_KEY = "global_app_config";
    public static final String PRIMARY_AD_VENDOR = "primary_ad_vendor";
    public static final String ADDITIONAL_AD_VENDORS = "additional_ad_vendors";
    public static final String ENABLE_FALLBACK_VENDOR_OVERRIDE = "enable_fallback_vendor_override";
    public static final String FALLBACK_AD_VENDOR = "fallback_ad_vendor";
    public static final String OVERRIDE_PRIMARY_VENDOR = "override_primary_vendor";
    public static final String ENABLE_PRIMARY_VENDOR_OVERRIDE = "enable_primary_vendor_override";
    public static final String OVERRIDE_FALLBACK_VENDOR = "override_fallback_vendor";
    public static final String ENABLE_REWARDED_ADS = "enable_rewarded_ads";
    public static final String ENABLE_REWARDED_FALLBACK = "enable_rewarded_fallback";
    public static final String DISABLE_AUTO_ADS = "disable_auto_ads";
    public static final String DEBUG_AD_NETWORK = "DEBUG_AD_NETWORK";
    public static final String INHOUSE_AD_URL = "inhouse_ad_url";
    public static final String DEFAULT_INHOUSE_AD_URL = "http://content.example/inhouse/AFV/";
    public static final String INHOUSE_AD_URL_NUMBER = "inhouse_ad_url_number";
    public static final String PROBE_URL = "probe_url";
    public static final String VPN_AUTO_DISCONNECT_GRACE_PERIOD = "vpn_auto_disconnect_grace_period";
    public static final String VPN_MIN_SESSION_SECONDS = "vpn_min_session_seconds";
    public static final String VPN_TIMEOUT_INTERVAL = "vpn_periodic_timeout_interval";
    public static final String VPN_AUTO_DISCONNECT_MSG = "vpn_periodic_timeout_msg";
    public static final String VPN_GRACE_PERIOD_MSG = "vpn_grace_period_msg";
    public static final String VPN_MAX_ADS_ON_CONNECT = "vpn_max_ads_on_connect";
    public static final String VPN_MAX_ADS_ON_DISCONNECT = "vpn_max_ads_on_disconnect";
    public static final String VPN_AD_FETCH_CRITERIA = "vpn_ad_fetch_criteria";
    public static final String BITCOIN_PURCHASE_URL = "bitcoin_purchase_url";
    public static final String BITCOIN_PURCHASE_PLANS = "bitcoin_purchase_plans";
    public static final String TAPDAQ_APPLICATION_ID = "tapdaq_application_id";
    public static final String TAPDAQ_CLIENT_KEY = "tapdaq_client_key";
    public static final String TAPDAQ_REWARDED_ADUNIT_ID = "tapdaq_rewarded_id";
    public static final String ADMOB_REWARDED_ADUNIT_ID = "admob_rewarded_id";
    public static final String ADMOB_INTERSTITIAL_ADUNIT_ID = "admob_interstitial_id";
    public static final String FACEBOOK_INTERSTITIAL_ADUNIT_ID = "facebook_interstitial_id";
    public static final String INTERSTITIAL_NETWORKS = "interstitial_networks";
    public static final String REWARDED_NETWORKS = "rewarded_networks";
    public static final String TAPDAQ_INTERSTITIAL_VIDEO_ADUNIT_ID = "tapdaq_interstitial_video_id";
    public static final String TAPDAQ_INTERSTITIAL_STATIC_ADUNIT_ID = "tapdaq_interstitial_static_id";
    public static final String MOPUB_REWARDED_ADUNIT_ID = "mopub_rewarded_id";
    public static final String MOPUB_INTERSTITIAL_ADUNIT_ID = "mopub_interstitial_id";
    public static final String BRIBETRA_INTERSTITIAL_ADUNIT_ID = "bribetra_interstitial_id";
    public static final String DRARATIX_REWARDED_ADUNIT_ID = "draratix_app_id";
    public static final String DRARATIX_INTERSTITIAL_ADUNIT_ID = "draratix_app_id";
    public static final String MSG_TO_NOTIFY = "msg_to_notify";
    public static final String LOCAL_NOTIF_INTERVAL = "local_notif_interval";
    public static final String NOTIF_ACTION_USAGE = "Improve the performance";
    public static final String NOTIF_ACTION_DASHBOARD = "accelerate";
    public static final String BACKGROUND_AD_ENABLED = "background_ad_enabled";
    public static final String BACKGROUND_AD_INTERVAL = "background_ad_interval";
    public static final String MAX_AD_BURST_COUNT = "max_ad_burst_count";
    public static final String MAX_AD_BURST_DURATION = "max_ad_burst_duration";
    public static final String LAST_LOCAL_NOTIF_TIMESTAMP = "last_local_notif_timestamp";
    public static final String USAGE_BYTES_FROM_IFACE = "interface";
    public static final String USAGE_BYTES_FROM_VPN = "vpn";

    /**
     * Set by init. A non-null value is all that isInited checks and is the condition for
     * refreshAppConfig to send anything.
     */
    private static String appUUID;
    /**
     * Stays null when the version code can't be read or is not positive, and the request then
     * omits the app_version parameter.
     */
    private static String appVersion;
    /**
     * Opened on the first init only and kept across later init calls; loadAppConfig and
     * saveAppConfig use it directly, so they require init to have run.
     */
    private static SharedPreferences appConfigPrefs;

    private static final String TAG = "AppConfig";
    /**
     * The in-memory settings every getter reads. It is null before init, and also after init when
     * nothing was ever persisted, because loadAppConfig then returns null; the getters treat both
     * cases alike and return defaults.
     */
    private static JSONObject config;
    /**
     * The Volley queue, created by the first init; refreshAppConfig adds its requests here.
     */
    private static RequestQueue queue;
    private static IAppHelper appHelper;
    /**
     * Keys for which saveAppConfig calls appHelper.handleConfigUpdate when their value changes;
     * the set is static and survives repeated init calls.
     */
    private static Set<String> configsToNotify = new HashSet<String>();

    private static final String MSG_CONFIG_NOT_INITED = "AppConfig is not inited. Call AppConfig.init()";

    /**
     * Must run before the getters return downloaded values. The steps are ordered so that the
     * preferences exist before the refresh and the fallback load use them.
     */
    public static void init(IAppHelper helper, String uuid) {

        appUUID = uuid;
        appHelper = helper;

        try {
            // The version code is sent as thousandths, e.g. 2015 becomes "2.015" and 3000 becomes
            // "3.0". Any failure reading the package info leaves appVersion as it was.
            int versionCode = helper.getAppContext().getPackageManager().getPackageInfo(helper.getAppContext().getPackageName(), 0).versionCode;
            if (versionCode > 0) {
                appVersion = Double.toString((double) versionCode / 1000);
            }
        } catch (Exception e) {}

        if (appConfigPrefs == null) {
            appConfigPrefs = helper.getAppContext().getSharedPreferences(
                    APP_CONFIG_PREFS, Context.MODE_PRIVATE
            );
        }
        // Reset to an empty object rather than null so that refreshAppConfig's throttle sees no
        // CONFIG_REFRESH_INTERVAL and always sends a request during init.
        config = new JSONObject();

        if (queue == null) {
            queue = Volley.newRequestQueue(helper.getAppContext());
        }

        // Volley only queues the request here and delivers the response later, so config is
        // normally still empty when the next check runs.
        refreshAppConfig(helper.getAppContext());

        // Replaces the empty object with the persisted one. If nothing was saved, config becomes
        // null; if the saved string fails to parse, the catch leaves config empty. Either way the
        // getters return defaults until a response arrives.
        if (config.length() == 0) {
            try {
                // Fall back to the last config saved from the controller
                config = loadAppConfig();
            } catch (JSONException e) { e.printStackTrace(); }
        }

    }

    /**
     * Reports only whether init has stored a UUID, not whether any config was loaded.
     */
    public static Boolean isInited() {
        return appUUID != null;
    }

    /**
     * The org.json getBoolean accepts a JSON boolean or the strings "true"/"false" in any case.
     * Any other value or a missing key throws and is turned into the default here, the same
     * pattern every getter below follows.
     */
    public static Boolean getBoolean(String field, boolean defValue) {
        if (config == null) {
            Log.e(TAG, MSG_CONFIG_NOT_INITED);
            return defValue;
        }
        try {
            return config.getBoolean(field);
        } catch (JSONException e) {
            Log.e(TAG, "getBoolean config key not set: " + field);
            return defValue;
        }
    }

    /**
     * A non-string value is returned in its text form, e.g. the number 5 comes back as "5", so
     * only a missing key yields the default.
     */
    public static String getString(String field, String defValue) {
        if (config == null) {
            Log.e(TAG, MSG_CONFIG_NOT_INITED);
            return defValue;
        }
        try {
            return config.getString(field);
        } catch (JSONException e) {
            Log.e(TAG, "getString config key not set: " + field);
            return defValue;
        }
    }

    /**
     * Numeric values are narrowed and numeric strings are parsed, e.g. 2.7 gives 2 and "30" gives
     * 30; a value such as "abc" gives the default.
     */
    public static int getInt(String field, int defValue) {
        if (config == null) {
            Log.e(TAG, MSG_CONFIG_NOT_INITED);
            return defValue;
        }
        try {
            return config.getInt(field);
        } catch (JSONException e) {
            Log.e(TAG, "getInt config key not set: " + field);
            return defValue;
        }
    }

    /**
     * Same conversions as getInt but to long; millisecond-scale values need this getter rather
     * than getInt.
     */
    public static long getLong(String field, long defValue) {
        if (config == null) {
            Log.e(TAG, MSG_CONFIG_NOT_INITED);
            return defValue;
        }
        try {
            return config.getLong(field);
        } catch (JSONException e) {
            Log.e(TAG, "getLong config key not set: " + field);
            return defValue;
        }
    }

    public static double getDouble(String field, double defValue) {
        if (config == null) {
            Log.e(TAG, MSG_CONFIG_NOT_INITED);
            return defValue;
        }
        try {
            return config.getDouble(field);
        } catch (JSONException e) {
            Log.e(TAG, "getDouble config key not set: " + field);
            return defValue;
        }
    }

    public static JSONObject getJSONObject(String field, JSONObject defValue) {
        if (config == null) {
            Log.e(TAG, MSG_CONFIG_NOT_INITED);
            return defValue;
        }
        try {
            return config.getJSONObject(field);
        } catch (JSONException e) {
            Log.e(TAG, "getJSONObject config key not set: " + field);
            return defValue;
        }
    }

    public static JSONArray getJSArray(String field, JSONArray defValue) {
        if (config == null) {
            Log.e(TAG, MSG_CONFIG_NOT_INITED);
            return defValue;
        }
        try {
            return config.getJSONArray(field);
        } catch (JSONException e) {
            Log.e(TAG, "getJSArray config key not set: " + field);
            return defValue;
        }
    }

    /**
     * Converts every element or returns defValue as a whole, never a partial array. For example
     * [30, "60", 1.5] gives {30, 60, 1}, while [30, "abc"] gives defValue. An empty JSON array
     * gives int[0] rather than the default, and a missing key gives the default after getJSArray
     * logs it.
     */
    public static int[] getIntArray(String field, int[] defValue) {
        int[] myIntArray = null;
        JSONArray jsonArray = getJSArray(field, null);
        if (jsonArray != null) {
            myIntArray = new int[jsonArray.length()];
            try {
                for (int i = 0; i < myIntArray.length; i++) {
                    myIntArray[i] = jsonArray.getInt(i);
                }
                return (myIntArray);
            } catch (JSONException e) {
                Log.e(TAG, "getIntArray exception (JSON values:" + jsonArray.toString() + "): " + e.getMessage());
                return (defValue);
            }
        }
        return (defValue);
    }

    /**
     * Throttled variant; see the interval check in the two-argument form.
     */
    public static void refreshAppConfig(Context context) {
        refreshAppConfig(context, false);
    }

    /**
     * Queues one GET for the config unless throttled. The outcome arrives later in the listeners,
     * which are the only places config and the refresh timestamp change.
     */
    public static void refreshAppConfig(Context context, Boolean force) {

        try {
            // Before init there is no UUID to identify the device, so no request is sent.
            if (appUUID == null) {
                return;
            }

            // Skips the request while within the interval, all in seconds. Example: last refresh
            // at 1000, interval 3600 and now 2000 gives 4600 > 2000, so it skips; at now 5000 it
            // sends. With no stored timestamp, a zero interval or no interval key, it always
            // sends, as does force.
            if (force == false && config != null && config.has(AppConfig.CONFIG_REFRESH_INTERVAL)) {
                long lastRefreshTimestamp = appConfigPrefs.
                        getLong(AppConfig.LAST_CONFIG_REFRESH_TIMESTAMP, 0);
                int configRefresh = config.optInt(AppConfig.CONFIG_REFRESH_INTERVAL);
                if (lastRefreshTimestamp > 0 && configRefresh > 0 &&
                        lastRefreshTimestamp + configRefresh > (System.currentTimeMillis() / 1000)) {
                    return;
                }
            }

            String url = ActAPI.actGetControlPlane() + "/api/device/app_config?uuid=" + appUUID;
            if (appVersion != null) {
                url += ("&app_version=" + appVersion);
            }
            // Volley calls these listeners on its delivery thread, so config changes happen there
            // rather than in the caller.
            StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Expects {"status": "ok", "config": {...}}. A missing "status", "config"
                        // or "reason" raises JSONException, which is logged below and leaves
                        // config and the timestamp unchanged.
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {

                            // saveAppConfig compares against the current config and then reloads it
                            saveAppConfig(jsonObject.getJSONObject("config"));

                            // Recorded after saveAppConfig so the throttle window starts only from
                            // a refresh that was actually stored.
                            appConfigPrefs.edit().putLong(LAST_CONFIG_REFRESH_TIMESTAMP,
                                    System.currentTimeMillis() / 1000).apply();

                        } else {
                            Log.e(TAG, "Failed to get app config from controller: " +
                                        jsonObject.getString("reason"));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception while parsing app config response:" + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // Network or HTTP failures are only logged; the old config stays in use and
                    // the next call tries again because the timestamp did not move.
                    Log.e(TAG, "Error while trying to retrieve app config from controller: " + e.getMessage());
                }
            });
            queue.add(strReq);
        } catch (Exception e) {
            Log.e(TAG, "Exception while refreshing app config:" + e.getMessage());
        }
    }

    /**
     * Parses a fresh object from the persisted string on every call. It returns null when nothing
     * was saved and throws JSONException if the stored text is malformed.
     */
    public static JSONObject loadAppConfig() throws JSONException {
        String strAppConfig = appConfigPrefs.getString(GLOBAL_APP_CONFIG_KEY, null);
        if (strAppConfig != null) {
            return new JSONObject(strAppConfig);
        } else {
            return null;
        }
    }

    /**
     * Persists a new config and swaps it in. Change detection must happen first, because it reads
     * the current config through getInt before config is replaced below.
     */
    private static void saveAppConfig(JSONObject jObject) {
        if (jObject == null) {
            Log.e(TAG, "saveAppConfig:App config is NULL");
            return;
        }

        // App config is valid, compare to the previous one and notify registered
        // listeners if certain values have changed.
        ArrayList<String> notifKeys = new ArrayList<String>();

        // vpn_periodic_timeout_interval changed?
        int controlInt = jObject.optInt(AppConfig.VPN_TIMEOUT_INTERVAL, -1);
        // -1 marks the key as absent. Example: current 600 and new 900 add the key, current absent
        // and new 900 add it, while new absent adds nothing whatever the current value is.
        if (controlInt != -1) {
            int savedInt = AppConfig.getInt(AppConfig.VPN_TIMEOUT_INTERVAL, -1);
            if (savedInt == -1 || savedInt != controlInt) {
                notifKeys.add(AppConfig.VPN_TIMEOUT_INTERVAL);
            }
        }

        // apply updates the in-memory preferences at once and writes to disk later, so the
        // loadAppConfig call just below already reads the new string.
        SharedPreferences.Editor prefsEditor = appConfigPrefs.edit();
        prefsEditor.putString(GLOBAL_APP_CONFIG_KEY, jObject.toString());
        prefsEditor.apply();

        try {
            // config becomes a separate parse of exactly what was persisted rather than the
            // caller's object. If the reload throws, listeners are not notified.
            config = loadAppConfig();

            // Only keys both changed and registered reach appHelper, which init must have set.
            if (notifKeys.size() > 0) {
                for (String notifKey : notifKeys) {
                    if (configsToNotify.contains(notifKey)) {
                        appHelper.handleConfigUpdate(notifKey);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicates are ignored. A key fires only if saveAppConfig compares it, which in this class
     * is VPN_TIMEOUT_INTERVAL alone.
     */
    public static void registerForConfigUpdate(String key) {
        if (!configsToNotify.contains(key)) {
            configsToNotify.add(key);
        }
    }

    /**
     * Any non-zero integer means debug mode; an absent or non-numeric value reads as 0 and gives
     * false.
     */
    public static boolean isInDebugAdMode() {
        return (AppConfig.getInt(AppConfig.DEBUG_AD_NETWORK, 0) != 0);
    }
}
