/*
 * Reacts to connectivity-change broadcasts by deciding whether the VPN should stop, stay up or be
 * restarted. With no active network, or a connected one, a sponsored VPN session is checked
 * against a periodic timeout measured from the last ad view. Past that timeout the VPN is stopped
 * and a notification is posted. Notifications are throttled per message through timestamps kept in
 * the app's preferences file (fv_settings), which this receiver shares with the code that records
 * "ts_last_ad_view".
 */
package com.weltadex.dashvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

public class DashVPNBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "FVPNBroadcastReceiver";

    /**
     * Loaded on the first broadcast this receiver instance handles, and reused for later ones.
     */
    private SharedPreferences adManagerSharedPref = null;

    private static final String LAST_NOTIFIED_MSG = "last_notified_msg";
    /**
     * Milliseconds, because it is compared against System.currentTimeMillis in showNotification.
     */
    private static final int DEFAULT_NOTIFICATION_INTERVAL = 3600000; //one hour in milliseconds.

    @Override
    public void onReceive(Context context, Intent intent) {

        if (adManagerSharedPref ==null)
            adManagerSharedPref = context.getSharedPreferences(DashVPNActivity.APP_SETTINGS, Context.MODE_PRIVATE);

        //android.net.conn.CONNECTIVITY_CHANGE broadcast.
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            Log.i(TAG, "Connectivity changed");

            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // No active network: the VPN is not stopped outright; only a sponsored, connected
                // session gets the timeout check.
                if (activeNetwork == null) {
                    Log.e(TAG, "No active network connectivity exist.");
                    if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
                        disconnectVpnIfRequired(context);
                    }
                } else {
                    Log.e(TAG, "Active Network info:" + activeNetwork);
                    boolean isConnected = activeNetwork.isConnected();

                    // A network exists but is not connected, so any running VPN is stopped.
                    if (!isConnected) {
                        if (ActAPI.isVpnConnected())
                            ActAPI.stopVPN();
                    } else if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
                        disconnectVpnIfRequired(context);
                    } else if (DashVPNActivity.getInstance().shouldBeConnected() && !ActAPI.isVpnConnected()) { /*Check if user intended to be on VPN*/
                        DashVPNActivity.getInstance().startVPN();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while trying to find network state:" + e.getMessage());
            }
        }
    }

    private void disconnectVpnIfRequired(Context context) {
        try {
            // Both the stored ad-view time and the configured timeout are in seconds and must be
            // positive, otherwise nothing happens.
            long lastAdViewTime = adManagerSharedPref.getLong("ts_last_ad_view", 0);
            int timeout = AppConfig.getInt("vpn_periodic_timeout_interval", 0);

            if (lastAdViewTime > 0 && timeout > 0) {
                long now = System.currentTimeMillis() / 1000;
                // Example: last view at 1000, timeout 600, now 1700 gives 700 > 600, so the VPN is
                // stopped.
                if ((now - lastAdViewTime) > timeout) {
                    Log.i(TAG, "Periodic time out reached, taking action.");
                    DashVPNActivity.getInstance().stopVPN();
                    showNotification(context, "FreeVPN", context.getString(R.string.fallback_disconnect_msg));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error @ disconnectVpnIfRequired: " + e.toString());
        }
    }

    @SuppressWarnings("deprecation")
    private void showNotification(Context context, String notificationTitle, String notificationMessage) {
        //  =====  Do not notify if the same notification for same message was recently shown =====

        String lastNotifiedMsg = adManagerSharedPref.getString(LAST_NOTIFIED_MSG, null);

        // The comparison ignores case; a different message skips the throttle and is always shown
        // at once.
        boolean sameMessage = lastNotifiedMsg!=null &&
                lastNotifiedMsg.equalsIgnoreCase(notificationMessage);

        if (sameMessage) {
            long lastLocalNotification = adManagerSharedPref.getLong("last_local_notif_timestamp", 0);

            long notificationInterval = AppConfig.getLong("local_notif_interval", 0);

            // A configured interval of 0 falls back to one hour.
            notificationInterval = notificationInterval == 0 ? DEFAULT_NOTIFICATION_INTERVAL : notificationInterval;

            if ((lastLocalNotification > 0)
                    && (System.currentTimeMillis() - lastLocalNotification < notificationInterval)) {
                // Notification is not due yet
                Log.d(TAG, "Notification is not due yet, will not notify.");
                return;
            }
        }

        //  =====  Do not notify if the same notification for same message was recently shown ==Ends===

        Intent intent = new Intent(context, DashVPNActivity.class);
        // Tapping the notification opens DashVPNActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // build notification
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.fv_notification_icon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

        //Makes the Android Big notification (Jelly Bean and above) type supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setStyle(new Notification.BigTextStyle().bigText(notificationMessage));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 123456 means each new notification replaces the one before it instead of
        // stacking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notificationManager.notify(123456, builder.build());
        else //but support below Jelly Bean versions as well
            notificationManager.notify(123456, builder.getNotification());

        //Save 'notified' timestamp into SharedPreferences
        adManagerSharedPref.edit().putLong("last_local_notif_timestamp", System.currentTimeMillis()).apply();
        // The time and the message are both stored so the next call can tell whether the same
        // message is still inside its interval.
        adManagerSharedPref.edit().putString(LAST_NOTIFIED_MSG, notificationMessage).apply();

    }
}
