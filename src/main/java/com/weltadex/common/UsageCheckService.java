/*
 * Background job that enforces two limits while ActAPI reports a sponsored, connected VPN and no
 * rewarded ad-free time is left. One limit is a maximum session length; the other is a data
 * allowance, counted in bytes since the last ad view. Work arrives through enqueueWork, and
 * onHandleWork loads the preferences file, then runs the time check before the usage check.
 * Crossing the session length or the hard byte limit marks the VPN as unwanted, stops it and
 * notifies; crossing only the soft limit just notifies. showNotification throttles repeats of the
 * same message using a stored timestamp and the last message sent.
 */
package com.weltadex.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.IAppHelper;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

public class UsageCheckService extends JobIntentService {

    private static final String TAG = "UsageCheckService";

    /**
     * 50*1024*1000 is 51,200,000 bytes, used when the remote "soft_limit" is 0 or unset.
     */
    private static final int DEFAULT_SOFT_LIMIT_BYTES = 50*1024*1000; // about 50 MegaBytes

    /**
     * 204,800,000 bytes, used when "hard_limit" is 0 or unset.
     */
    private static final int DEFAULT_HARD_LIMIT_BYTES = 200*1024*1000; // about 200 MegaBytes

    /**
     * 3,600,000 milliseconds: the minimum gap between two identical notifications when
     * "local_notif_interval" is 0 or unset.
     */
    private static final int DEFAULT_NOTIFICATION_INTERVAL = 1*60*60*1000; // 1 hour

    private static final String APP_SETTINGS = "fv_settings";

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1;

    private static final String LAST_NOTIFIED_MSG = "last_notified_msg";

    /**
     * Loaded on the first onHandleWork call. checkUsageFromInterface and showNotification read it,
     * so they must run after that load.
     */
    private SharedPreferences adManagerSharedPref = null;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UsageCheckService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "Service running");

        if (adManagerSharedPref == null) {
            adManagerSharedPref = getApplicationContext().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        }

        String appName = intent.getStringExtra("appName");
        String hardLimitMsg = intent.getStringExtra("hardLimitMsg");

        String softLimitMsg = intent.getStringExtra("softLimitMsg");

        int appIconResId = intent.getIntExtra("appIconResId", 0);

        String vpnTimeOutMsg = "Your Ad-Free time has been consumed. VPN has been disconnected.";

        checkAdFreeVPNTimeConsumed(appName, vpnTimeOutMsg, appIconResId);
        checkUsageFromInterface(appName, hardLimitMsg, softLimitMsg, appIconResId);
    }

    private void checkAdFreeVPNTimeConsumed(String appName, String vpnTimeOutMsg, int appIconResId){

        if(ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
            try {
                int isRewardedAdEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
                int adFreeTimeRemain = RewardManager.getInstance(getApplicationContext()).getRewardedMinutesRemaining();
                // Enforcement applies when rewarded ads are off, or when they are on but the
                // earned ad-free minutes have run out.
                if(isRewardedAdEnabled == 0 || adFreeTimeRemain <= 0) {
                    IAppHelper adAppHelper = AdNetworkManager.getAppHelper();
                    long vpnStartTime;
                    if (adAppHelper != null) {
                        // The start time comes from the ad helper's preferences when a helper is
                        // registered; otherwise it is read straight from the settings file.
                        vpnStartTime = adAppHelper.getAppPreference("vpn_connect_start_time", 0L);
                    } else {
                        // use fallback
                        vpnStartTime = getApplicationContext().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
                                .getLong("vpn_connect_start_time", 0L);
                    }

                    long curTimeSec = System.currentTimeMillis() / 1000;
                    long minSessionSeconds = AppConfig.getLong("vpn_min_session_seconds", 0L);
                    // The start time is compared with seconds since the epoch, and a configured
                    // minimum of 0 disables the check. For example, a start of 1,000, a current
                    // time of 1,700 and a minimum of 600 give 700 > 600, so the session is ended.
                    if (minSessionSeconds != 0 && ((curTimeSec - vpnStartTime) > minSessionSeconds)) {
                        Log.d(TAG, "VPN Timeout Reached, taking action.");
                        showNotification(appName, vpnTimeOutMsg, appIconResId);

                        // Mark the VPN as not wanted and disconnect it.
                        Log.d(TAG, "Disconnecting...");
                        if (adAppHelper != null) {
                            adAppHelper.saveAppPreference("vpnShouldBeConnected", false);
                        } else {
                            getApplicationContext().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
                                    .edit().putBoolean("vpnShouldBeConnected", false).apply();
                        }
                        ActAPI.stopVPN();
                    }
                }
            } catch (Exception ignored) {
                Log.e(TAG, "Failed to check usage from interface: " + ignored.toString());
            }
        }
    }

    private void checkUsageFromInterface(String appName, String hardLimitMsg, String softLimitMsg, int appIconResId) {
        if(ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
            try {
                int isRewardedAdEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
                int adFreeTimeRemain = RewardManager.getInstance(getApplicationContext()).getRewardedMinutesRemaining();
                if(isRewardedAdEnabled == 0 || adFreeTimeRemain <= 0) {
                    long adViewedBytes = adManagerSharedPref.getLong("last_ad_view_bytes", 0L);
                    long currentBytes = AdViewManager.getUsageBytes();

                    // Equal counts also land here, so a period with no traffic since the
                    // checkpoint just refreshes the checkpoint and skips the limit checks.
                    if (currentBytes <= adViewedBytes) {
                        // Interface stats look reset (new session starts with fewer bytes),
                        // so treat the current count as the last recorded one.
                        Log.d(TAG, "Looks like interface stats are reset, curUsage:"
                                + currentBytes + ", adViewedUsage:" + adViewedBytes);
                        AdViewManager.resetLastAdViewBytes(getApplicationContext(), currentBytes);
                        return;
                    } else {
                        // For example, a checkpoint of 10,000,000 and a current count of
                        // 70,000,000 give 60,000,000 bytes. That is below the default hard limit
                        // of 204,800,000 but above the default soft limit of 51,200,000, so only
                        // the soft-limit notification is sent.
                        long sinceLastAdViewBytes = currentBytes - adViewedBytes;
                        Log.d(TAG, currentBytes + "," + adViewedBytes + "," + sinceLastAdViewBytes);

                        long hardLimit = AppConfig.getLong("hard_limit", 0L);
                        if (0 == hardLimit) {
                            hardLimit = DEFAULT_HARD_LIMIT_BYTES;
                        }

                        // The hard limit is checked first and returns, so a hard-limit breach
                        // never also raises the soft-limit notice.
                        if (sinceLastAdViewBytes >= hardLimit) {
                            Log.d(TAG, "Hard Limit Reached, taking action.");
                            showNotification(appName, hardLimitMsg, appIconResId);

                            // Mark the VPN as not wanted and disconnect it.
                            Log.d(TAG, "Disconnecting...");
                            IAppHelper adAppHelper = AdNetworkManager.getAppHelper();
                            if (adAppHelper != null) {
                                adAppHelper.saveAppPreference("vpnShouldBeConnected", false);
                            }
                            ActAPI.stopVPN();
                            return;
                        }

                        long softLimit = AppConfig.getLong("soft_limit", 0L);
                        if (0 == softLimit) {
                            softLimit = DEFAULT_SOFT_LIMIT_BYTES;
                        }

                        if (sinceLastAdViewBytes >= softLimit) {
                            Log.d(TAG, "Soft Limit Reached, taking action.");

                            showNotification(appName, softLimitMsg, appIconResId);
                        } else {
                            Log.d(TAG, "No limit reached. lastCheckpointBytes:" + adViewedBytes + ", currentBytes:" + currentBytes);
                        }
                    }
                }
            } catch (Exception ignored) {
                Log.e(TAG, "Failed to check usage from interface: " + ignored.toString());
            }
        }
    }

    private void showNotification(String appName, String softLimitMsg, int iconId) {
        Log.d(TAG, "Entered show notification");
        // The parameter carries whichever message is being sent, not only the soft-limit one.
        // Throttling compares it with the last message sent, ignoring case.
        String lastNotifiedMessage = adManagerSharedPref.getString(LAST_NOTIFIED_MSG, null);

        if(lastNotifiedMessage != null && lastNotifiedMessage.equalsIgnoreCase(softLimitMsg)){
            long lastNotifTimestamp = adManagerSharedPref.getLong("last_local_notif_timestamp", 0L);

            long interval = AppConfig.getLong("local_notif_interval", 0L);
            if (0 == interval) {
                interval = DEFAULT_NOTIFICATION_INTERVAL;
            }

            // A different message, or one with no earlier timestamp, always goes through. The same
            // message within the interval is dropped: under the default one-hour interval, a
            // repeat 30 minutes after the last one is skipped.
            if (lastNotifTimestamp > 0 && (System.currentTimeMillis() - lastNotifTimestamp < interval))  { // not yet time...
                Log.d(TAG, "Notification is not due yet, will not notify.");
                return;
            }
        }
        try {
            // Use default product, i.e. not passing in product code
            NotificationHelper.notify(getApplicationContext(), null, softLimitMsg, appName, iconId, 123456);
        } catch (ClassNotFoundException ignored) {
            Log.e(TAG, "Failed to send local notification");
            ignored.printStackTrace();
            return;
        }
        // The timestamp and message are saved whenever notify returns without throwing, which
        // includes the cases where NotificationHelper bails out early.
        adManagerSharedPref.edit().putLong("last_local_notif_timestamp", System.currentTimeMillis()).apply();
        adManagerSharedPref.edit().putString(LAST_NOTIFIED_MSG, softLimitMsg).apply();
    }
}
