/*
 * Runs the usage check for a sponsored user with a connected VPN. Received byte counts come from a
 * TrafficStats shadow, and the test reads back the notification the check posts. Each check goes
 * from the alarm receiver to the job it schedules, and that job's work is then run directly. The
 * single test crosses a soft and then a hard byte limit, reconnects, and finally moves the session
 * start back past the free time.
 */
package com.weltadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.dashvpn.DashVPNActivity;
import com.weltadex.dashvpn.HardPaywall;
import com.weltadex.dashvpn.MainScreen;
import com.weltadex.testing.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The usage check of a sponsored user's VPN: free time, soft and hard byte limits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsageCheckTest.ShadowReceivedBytes.class)
public class UsageCheckTest {

    /**
     * One MB here is 1024 × 1000 bytes, and the byte counts below are set in these units.
     */
    private static final long MB = 1024 * 1000;
    /**
     * The id under which the check's notice is looked up.
     */
    private static final int NOTIFICATION_ID = 123456;

    /** The phone's count of the bytes this app has received. */
    @Implements(TrafficStats.class)
    public static class ShadowReceivedBytes {
        /**
         * Static, so it is shared by every test in the JVM; each step sets it before the alarm
         * fires.
         */
        static long received;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private DashVPNActivity main;

    @Before
    public void sponsoredUserConnects() {
        main = MainScreen.open().get();
        // Waits until the app counts the user as sponsored and the hard paywall is the next screen
        // it started.
        Phone.waitUntil("the hard paywall opened: the licence server refused, the user is sponsored",
                () -> ActAPI.isSponsored() && HardPaywall.class.getName().equals(
                        shadowOf(main).getNextStartedActivity().getComponent().getClassName()));
        Phone.waitUntil("the app's config arrived", () -> AppConfig.getLong("vpn_min_session_seconds", 0) > 0);
        main.startVPN();
        Phone.grantVpnConsent(main);
        Phone.runStartedServices();
        Phone.waitUntil("the VPN is connected", ActAPI::isVpnConnected);
    }

    /** The alarm fires: its receiver enqueues the check, which the system then runs. */
    private Notification alarmFires() {
        // Clears earlier notices so that the lookup at the end finds only one posted by this
        // check, or null when none was posted.
        notifications.cancelAll();
        new UsageCheckAlarmReceiver().onReceive(app, new Intent());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver only schedules a job, so the first pending job must name the usage check
        // service.
        assertEquals(UsageCheckService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // Cancelled so that jobs don't pile up over repeated alarms. The work is then run directly
        // with the app name and the default messages as extras.
        jobs.cancelAll();
        Robolectric.buildService(UsageCheckService.class).create().get().onHandleWork(new Intent()
                .putExtra("appName", "DashVPN")
                .putExtra("hardLimitMsg", UsageCheckAlarmReceiver.DEF_HARD_LIMIT_MSG)
                .putExtra("softLimitMsg", UsageCheckAlarmReceiver.DEF_SOFT_LIMIT_MSG));
        return shadowOf(notifications).getNotification(NOTIFICATION_ID);
    }

    @Test
    public void bytesSinceLastAdThenFreeTimeGiveNoticesAndStopVpn() {
        AdNetworkManager.init(null); // the alarm woke the app without its main screen's helper
        // 100 MB was saved at the last ad view, so 120 MB received now is 20 MB since, below the
        // soft limit.
        settings.edit().putLong("last_ad_view_bytes", 100 * MB).commit();
        ShadowReceivedBytes.received = 120 * MB;
        assertNull("under the soft limit, within the free time", alarmFires());

        // 160 MB is 60 MB since the last ad, which brings the soft limit notice while the VPN
        // stays up.
        ShadowReceivedBytes.received = 160 * MB;
        assertEquals(UsageCheckAlarmReceiver.DEF_SOFT_LIMIT_MSG, shadowOf(alarmFires()).getContentText().toString());
        assertNull("the same notice once an hour", alarmFires());
        // Moving the last notice time 3601 seconds back, just over an hour, lets the same notice
        // through again.
        settings.edit().putLong("last_local_notif_timestamp", System.currentTimeMillis() - 3601_000).commit();
        assertEquals(UsageCheckAlarmReceiver.DEF_SOFT_LIMIT_MSG, shadowOf(alarmFires()).getContentText().toString());
        assertTrue(ActAPI.isVpnConnected());

        // 310 MB is 210 MB since the last ad, which brings the hard limit notice and stops the
        // VPN.
        ShadowReceivedBytes.received = 310 * MB;
        assertEquals(UsageCheckAlarmReceiver.DEF_HARD_LIMIT_MSG, shadowOf(alarmFires()).getContentText().toString());
        assertFalse(ActAPI.isVpnConnected());

        main.startVPN();
        Phone.runStartedServices();
        Phone.waitUntil("the VPN is connected again", ActAPI::isVpnConnected);
        // The connection start, in epoch seconds, moves 1801 seconds back. That session length is
        // past the free time, so the check stops the VPN and clears the flag that it should be
        // connected.
        settings.edit().putLong("vpn_connect_start_time", System.currentTimeMillis() / 1000 - 1801).commit();
        assertEquals("Your Ad-Free time has been consumed. VPN has been disconnected.",
                shadowOf(alarmFires()).getContentText().toString());
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(settings.getBoolean("vpnShouldBeConnected", true));
    }
}
