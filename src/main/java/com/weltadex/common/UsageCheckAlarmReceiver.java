/*
 * Handles the usage-check alarm broadcast by copying the app name, the two limit messages and an
 * icon resource ID into a new intent, then queuing it on UsageCheckService. Missing text extras
 * are filled here, with the manifest label and the default messages, so the service receives them
 * already set. A missing icon ID is passed on as 0.
 */
package com.weltadex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class UsageCheckAlarmReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 987654;

    public static final String DEF_HARD_LIMIT_MSG = "Saving Battery, open the app to reconnect VPN.";
    public static final String DEF_SOFT_LIMIT_MSG = "Uninterrupted VPN time is expiring soon. Please open the app to keep VPN connected.";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("UsageCheckAlarmReceiver", "Received event, context:" + context + ", intent:" + intent + ", action:" + intent.getAction());

        // Barebone intent for only waking up and dispatching work to the
        // background service, i.e. the service reads the limits such as hardLimit, not the receiver.
        Intent serviceIntent = new Intent(context, UsageCheckService.class);

        // Apply defaults when fields not explicitly set
        String appName = intent.getStringExtra("appName");
        if (appName == null) { // Use from manifest as default
            appName = getApplicationName(context);
        }
        String hardLimitMsg = intent.getStringExtra("hardLimitMsg");
        if (hardLimitMsg == null) {
            hardLimitMsg = DEF_HARD_LIMIT_MSG;
        }
        String softLimitMsg = intent.getStringExtra("softLimitMsg");
        if (softLimitMsg == null) {
            softLimitMsg = DEF_SOFT_LIMIT_MSG;
        }
        // 0 means no icon was given; NotificationHelper then falls back to its default drawable.
        int appIconResId = intent.getIntExtra("appIconResId", 0);

        // Enqueue work
        serviceIntent.putExtra("appName", appName);
        serviceIntent.putExtra("hardLimitMsg", hardLimitMsg);
        serviceIntent.putExtra("softLimitMsg", softLimitMsg);
        serviceIntent.putExtra("appIconResId", appIconResId);
        UsageCheckService.enqueueWork(context, serviceIntent);
    }

    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A label stored as a string resource is resolved for the current locale. A label given as
        // literal text has labelRes 0 and is read from nonLocalizedLabel instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
                : context.getString(stringId);
    }
}
