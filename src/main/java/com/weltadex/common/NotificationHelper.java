/*
 * Posts a local notification that opens an app screen when tapped. A product code picks the
 * activity to launch and, when no title is given, the title. Null or unknown codes fall back to
 * the package's launcher activity and no title. A missing icon or notification ID falls back to a
 * named drawable or a fixed ID. The method logs and returns quietly when the context, the message
 * or the launch intent is missing.
 */
package com.weltadex.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Used when the caller passes a notification ID of zero or less, so all such calls share one
     * slot and replace each other.
     */
    private static final int DEF_MESSAGE_NOTIFICATION_ID = 42;

    // Used to build activity intent for notification, based on product code
    public static final Map<String, String> activityClassMap;
    static {
        // Keys are product codes and values are fully qualified activity class names, resolved by
        // reflection in notify. A class that cannot be loaded makes notify log and return.
        activityClassMap = new HashMap<>();
        activityClassMap.put("ADV", "com.weltadex.dashvpn.DashVPNActivity");
        activityClassMap.put("ADN", "com.weltadex.dashnet.DashNetMainActivity");
        activityClassMap.put("ADE", "com.weltadex.corp.dashnet.DashNetMainActivity");
        activityClassMap.put("AFV", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AUV", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AVV", "openvpn.vpn.MainActivity");
    }

    // Used to set notification title, based on product code, when title is not explicitly set.
    public static final Map<String, String> titleMap;
    static {
        titleMap = new HashMap<>();
        titleMap.put("ADV", "Dash VPN");
        titleMap.put("ADN", "Dash Net");
        titleMap.put("ADE", "Dash Net Enterprise");
        titleMap.put("AFV", "Free VPN");
        titleMap.put("AUV", "Unicorn VPN");
        titleMap.put("AVV", "VPN");
    }

    public static void notify(Context context, String productCode,
                              final String msg, String title,
                              int resIconId, int notificationID) throws ClassNotFoundException {

        if (context == null || msg == null) {
            Log.e(TAG, "Invalid notification request, cannot notify. (context:" + context + ", productCode:" + productCode + ", msg:" + msg);
            return;
        }

        // Construct an Intent tells the Android system to launch our activity
        Intent notificationIntent;
        try {
            // Null or unmapped codes use the package's launch intent, which is null when the
            // package declares no launcher activity. A mapped class that cannot be loaded throws
            // here, and the catch turns that into null.
            if (productCode == null || !activityClassMap.containsKey(productCode)) {
                notificationIntent = context.getApplicationContext()
                        .getPackageManager()
                        .getLaunchIntentForPackage(
                                context.getApplicationContext().getPackageName());
            }
            else {
                notificationIntent = new Intent(context,
                        Class.forName(activityClassMap.get(productCode)));
            }
        } catch (Exception e) { notificationIntent = null; }

        if (notificationIntent == null) {
            Log.e(TAG, "Failed to create notification launching intent, bailing out");
            return;
        }

        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the target activity to
        // the front and hands it the intent, instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification ID doubles as the request code. Calls with different IDs keep separate
        // pending intents, while a repeated ID updates the earlier one. FLAG_IMMUTABLE is required
        // when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,
                        notificationIntent,PendingIntent.FLAG_ONE_SHOT|
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        String actTitle = title;
        if (actTitle == null) {
            // With a null product code this looks up a null key, which the map does not hold, so
            // the title stays null.
            actTitle = titleMap.get(productCode);
        }

        int icon = resIconId;
        if (icon <= 0) { // Load default icon if not explicitly set
            // getIdentifier returns 0 when no drawable of that name exists in the app's package.
            icon = context.getResources().getIdentifier("fv_notification_icon", "drawable",
                    context.getPackageName());
        }

        Log.d(TAG, "building notification");
        // On Android 8.0 and later the notification is shown only if a channel with the ID
        // "notification_channel" exists.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context).setSmallIcon(icon)
                        .setContentTitle(actTitle)
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setChannelId("notification_channel")
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        int messageID = notificationID;
        if (messageID <= 0) {
            messageID = DEF_MESSAGE_NOTIFICATION_ID;
        }

        Log.d(TAG, "sending notification");
        notificationManager.notify(messageID, builder.build());
    }

}
