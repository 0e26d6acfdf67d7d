/*
 * Drives the connectivity broadcast with Robolectric's shadow ConnectivityManager against a main
 * screen that is sponsored and connected. Each network change sets the active network before
 * broadcasting CONNECTIVITY_CHANGE, so the receiver sees the new state, and then idles so the
 * receiver's work runs before the assertions. The timeout test puts the last ad view on either
 * side of the 1800 s interval from the remote config. It then checks the stop and its
 * notification, and that neither the network's return nor a new connect brings the VPN back within
 * the hour.
 */
package com.weltadex.dashvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weltadex.common.ads.AdViewManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** Connectivity changes stop and restart the VPN; a sponsored session past its ad timeout ends. */
@RunWith(RobolectricTestRunner.class)
public class DashVPNBroadcastReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager network =
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void networkChanges(NetworkInfo active) {
        network.setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Phone.idle(Duration.ZERO);
    }

    /**
     * Builds a Wi-Fi network info with subtype 0, always available, and connected or disconnected
     * as given.
     */
    private static NetworkInfo wifi(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
    }

    /**
     * Waits for both sponsorship and the 1800 s periodic timeout before connecting, because the
     * timeout test depends on that value.
     */
    private DashVPNActivity sponsoredAndConnected() {
        DashVPNActivity activity = MainScreen.open().get();
        Phone.waitUntil("the licence server refused", ActAPI::isSponsored);
        Phone.waitUntil("the config is fetched", () -> AppConfig.getInt("vpn_periodic_timeout_interval", 0) == 1800);
        MainScreen.connect(activity);
        return activity;
    }

    @Test
    public void lostNetworkStopsTheVpnAndItsReturnRestartsIt() {
        DashVPNActivity activity = sponsoredAndConnected();

        networkChanges(wifi(false));
        assertFalse(ActAPI.isVpnConnected());
        assertTrue("the user still wants the VPN", activity.shouldBeConnected());
        networkChanges(wifi(true));
        Phone.runStartedServices();
        assertTrue(ActAPI.isVpnConnected());
    }

    @Test
    public void sponsoredVpnPastItsAdTimeoutStopsWithOneNotificationAnHour() {
        DashVPNActivity activity = sponsoredAndConnected();
        long now = System.currentTimeMillis() / 1000;

        // 1700 s ago is under the 1800 s timeout, so losing and then regaining the network keeps
        // the VPN.
        activity.saveAppPreference(AdViewManager.TS_LAST_AD_VIEW, now - 1700);
        networkChanges(null);
        networkChanges(wifi(true));
        assertTrue("within the timeout", ActAPI.isVpnConnected());
        assertEquals(0, shadowOf(notifications).size());

        // 1900 s ago is past the timeout, so the next network change stops the VPN and posts the
        // fallback message.
        activity.saveAppPreference(AdViewManager.TS_LAST_AD_VIEW, now - 1900);
        networkChanges(null);
        assertFalse(ActAPI.isVpnConnected());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.fallback_disconnect_msg),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        networkChanges(wifi(true));
        Phone.runStartedServices();
        assertFalse("stopped for good: the network's return does not restart it", ActAPI.isVpnConnected());
        // Clears the posted notifications, so a repeated message would show up as a new one.
        notifications.cancelAll();
        MainScreen.connect(activity);
        networkChanges(wifi(true));
        assertFalse(ActAPI.isVpnConnected());
        assertEquals("the same message is not repeated within the hour", 0, shadowOf(notifications).size());
    }
}
