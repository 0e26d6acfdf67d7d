/*
 * Checks the VPN controls of the main screen end to end. Tests open the screen through MainScreen,
 * tap its views, answer the VPN consent and run the services the app starts through Phone. They
 * then compare the engine's state in ActAPI, the saved settings, the toasts and the dialogs with
 * what the user should see. Timed behaviour such as the connection progress and the give-up
 * timeout is driven by moving the main looper's clock with Phone.idle. Work done off the main
 * thread is awaited with Phone.waitUntil instead. The helpers read the button's text, colours and
 * drawables, and the message of the latest alert only while it is still showing.
 */
package com.weltadex.dashvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActAlertHandler;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The main screen's VPN jobs: start, connect/disconnect, region, alternate server, licence refresh,
 * acceleration, the system revoking the VPN, the engine's alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    /**
     * The application context, used for the saved settings and for the connectivity service whose
     * active network some tests remove.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(DashVPNActivity activity) {
        return ((Button) activity.findViewById(R.id.vpn_action)).getText().toString();
    }

    /** The button's text, text colour, background and the status icon, as the user sees them. */
    private static void assertShows(DashVPNActivity activity, int text, int color, int background, int icon) {
        // Drawables are compared by the resource id the shadow records for them, since two
        // Drawable objects cannot be compared by their content.
        Button button = activity.findViewById(R.id.vpn_action);
        assertEquals(activity.getString(text), text(activity));
        assertEquals(activity.getColor(color), button.getCurrentTextColor());
        assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(icon, shadowOf(((ImageView) activity.findViewById(R.id.imgViewPanda)).getDrawable())
                .getCreatedFromResId());
    }

    private static CharSequence alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string rather than null when there is no alert or it has been
        // dismissed, so callers can use toString, startsWith, length or contentEquals without a
        // null check.
        return alert != null && alert.isShowing() ? shadowOf(alert).getMessage() : "";
    }

    @Test
    public void mainScreenStartsEngineConfigRegionsAndBrowser() {
        DashVPNActivity activity = MainScreen.open().get();

        // Once the screen is open, the engine's user name equals the activity's codec id and the
        // device is registered.
        assertEquals(activity.getCodecId(), ActAPI.getUserName());
        assertTrue(ActAPI.isRegistered());
        // The config arrives off the main thread, so the test polls until the key holds the value
        // the test's config serves.
        Phone.waitUntil("the config is fetched", () -> AppConfig.getInt("vpn_periodic_timeout_interval", 0) == 1800);
        Spinner regions = activity.findViewById(R.id.regionSelector);
        // One spinner entry per accelerator the engine reports. With no saved region, "Closest" is
        // selected and its accelerator is the one in use.
        assertEquals(ActAPI.getAccelerators().length, regions.getAdapter().getCount());
        assertEquals("Closest", regions.getSelectedItem().toString());
        assertEquals("accel.closest.vpn-cdn.example", ActAPI.getCurAccelerator());
        assertNotNull(activity.browser);
        assertShows(activity, R.string.vpn_connect, R.color.black, R.drawable.button_disconnected_bg,
                R.drawable.ic_vpn_disconnected);
    }

    @Test
    public void connectsAndDisconnectsWithTheButtonThenAsksForFeedback() {
        DashVPNActivity activity = MainScreen.open().get();

        MainScreen.connect(activity);
        assertShows(activity, R.string.vpn_disconnect, R.color.white, R.drawable.button_connected_bg,
                R.drawable.ic_vpn_connected);
        // The activity remembers that the user wants to be connected; the disconnect tap below
        // clears this again.
        assertTrue(activity.shouldBeConnected());

        // A second tap disconnects. The feedback request that follows is a bottom sheet dialog,
        // checked as the latest dialog shown.
        activity.findViewById(R.id.vpn_action).performClick();
        Phone.idle(Duration.ZERO);
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(activity.shouldBeConnected());
        assertShows(activity, R.string.vpn_connect, R.color.black, R.drawable.button_disconnected_bg,
                R.drawable.ic_vpn_disconnected);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
    }

    @Test
    public void connectingShowsShotgunProgressThenGivesUp() {
        DashVPNActivity activity = MainScreen.open().get();
        activity.findViewById(R.id.vpn_action).performClick();
        Phone.grantVpnConsent(activity);
        // The network is removed after consent, so the tunnel cannot come up and the attempt stays
        // connecting. The timeline below follows from the idle steps: first progress message at 15
        // s, the second message at 30 s, and the attempt given up by 45 s.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Phone.runStartedServices();
        assertEquals(activity.getString(R.string.vpn_connecting), text(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.processing_anim).getVisibility());
        Phone.idle(Duration.ofSeconds(15));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.shotgun_time_message_1), shadowOf(progress).getMessage());
        Phone.idle(Duration.ofSeconds(15));
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Still connecting, this can take up to 30 seconds…", shadowOf(progress).getMessage());
        Phone.idle(Duration.ofSeconds(15));
        // At 45 s the progress dialog from 30 s has closed, the VPN is still down and the button
        // offers Connect again.
        assertFalse(progress.isShowing());
        assertFalse(ActAPI.isVpnConnected());
        assertEquals(activity.getString(R.string.vpn_connect), text(activity));
    }

    /**
     * Only the latest dialog counts, so a progress dialog covered by a newer dialog reads as not
     * shown.
     */
    private static boolean progressShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    @Test
    public void eachNewAttemptGetsItsOwnProgressWaitAndTimeout() {
        DashVPNActivity activity = MainScreen.open().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Taps once to cancel the running attempt and checks that it went back to Connect. It then
        // restores the network only around the tap that starts a new attempt, and removes it again
        // before the service runs. The new attempt therefore starts but cannot connect.
        Runnable giveUpAndTryAgain = () -> {
            activity.findViewById(R.id.vpn_action).performClick();
            Phone.idle(Duration.ZERO);
            assertEquals(activity.getString(R.string.vpn_connect), text(activity));
            shadowOf(connectivity).setActiveNetworkInfo(network);
            activity.findViewById(R.id.vpn_action).performClick();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            Phone.runStartedServices();
        };
        activity.findViewById(R.id.vpn_action).performClick();
        Phone.grantVpnConsent(activity);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Phone.runStartedServices();
        // This is 5 s into the first attempt, well before its 15 s progress.
        Phone.idle(Duration.ofSeconds(5));

        giveUpAndTryAgain.run();
        // The retry happens 5 s into the first attempt, so the first attempt's 15 s progress would
        // fire 10 s after the retry. No progress at 14 s followed by progress at exactly 15 s
        // shows that the old timer was cancelled and the new one started at the retry.
        Phone.idle(Duration.ofSeconds(14));
        assertFalse("no progress before the new attempt's 15 s", progressShown());
        Phone.idle(Duration.ofSeconds(1));
        assertTrue(progressShown());

        // The next retry comes 35 s after the previous one (14 + 1 + 20). The previous attempt's
        // 45 s timeout therefore falls 10 s into the new one. The screen is still connecting at 44
        // s, and by 46 s the new attempt's own 45 s timeout has given it up.
        Phone.idle(Duration.ofSeconds(20));
        giveUpAndTryAgain.run();
        Phone.idle(Duration.ofSeconds(44));
        assertEquals("the earlier attempt's timeout leaves this one alone",
                activity.getString(R.string.vpn_connecting), text(activity));
        Phone.idle(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.vpn_connect), text(activity));
    }

    @Test
    public void failedTunnelShowsFailure() {
        DashVPNActivity activity = MainScreen.open().get();
        activity.findViewById(R.id.vpn_action).performClick();
        Phone.grantVpnConsent(activity);
        // A non-null prepare result set after consent makes the service's VpnService.prepare call
        // report that consent is needed again, so the tunnel cannot start.
        ShadowVpnService.setPrepareResult(new Intent("consent withdrawn by another VPN app"));

        Phone.runStartedServices();
        assertFalse(ActAPI.isVpnConnected());
        assertShows(activity, R.string.vpn_failed, R.color.black, R.drawable.button_disconnected_bg,
                R.drawable.ic_vpn_disconnected);
        assertEquals(activity.getString(R.string.vpn_failed_needs_restart), alertMessage());
        // A failed tunnel also clears the wish to be connected, and the failure alert asks for a
        // restart.
        assertFalse(activity.shouldBeConnected());
    }

    @Test
    public void regionChoiceIsRestoredAtStartAndChangingItReconnects() {
        // The region is saved before the screen opens; the screen restores it both to the spinner
        // and to the engine's current accelerator.
        app.getSharedPreferences(DashVPNActivity.APP_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("pref_sel_server_region", "accel.de.vpn-cdn.example").commit();
        DashVPNActivity activity = MainScreen.open().get();
        Spinner regions = activity.findViewById(R.id.regionSelector);
        assertEquals("Germany", regions.getSelectedItem().toString());
        assertEquals("accel.de.vpn-cdn.example", ActAPI.getCurAccelerator());
        MainScreen.connect(activity);

        // The spinner first gets a touch, as it would when a user picks a region by hand, and then
        // the entry at index 5 is selected.
        regions.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        regions.setSelection(5);
        Phone.idle(Duration.ZERO);
        assertEquals("accel.jp.vpn-cdn.example", ActAPI.getCurAccelerator());
        assertEquals("accel.jp.vpn-cdn.example", app.getSharedPreferences(DashVPNActivity.APP_SETTINGS,
                Context.MODE_PRIVATE).getString("pref_sel_server_region", null));
        // Right after the change the VPN is down; it only comes back once the restarted service
        // runs.
        assertFalse("the VPN reconnects to the new region", ActAPI.isVpnConnected());
        Phone.runStartedServices();
        assertTrue(ActAPI.isVpnConnected());
    }

    @Test
    public void alternateServerReconnects() {
        DashVPNActivity activity = MainScreen.open().get();
        MainScreen.connect(activity);

        MainScreen.tapDrawer(activity, R.id.menu_alternateip);
        // One tap on the drawer item raises the alternate server counter to 1. The VPN drops and
        // comes back once the started service runs.
        assertEquals(1, ActAPI.getAltIPCounter());
        assertEquals("Requesting Alternate IP ...", ShadowToast.getTextOfLatestToast());
        assertFalse(ActAPI.isVpnConnected());
        Phone.runStartedServices();
        assertTrue(ActAPI.isVpnConnected());
    }

    @Test
    public void refreshLicenceAsksTheLicenceServerAgain() {
        DashVPNActivity activity = MainScreen.open().get();
        Phone.waitUntil("the licence server's refusal is shown", () -> alertMessage().toString().startsWith("License update"));
        // The first refusal is dismissed so that the later wait sees a newly shown alert, since
        // alertMessage only reads an alert that is still showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle(Duration.ZERO);

        MainScreen.tapDrawer(activity, R.id.menu_refresh_license);
        assertEquals("Your license will refresh shortly", ShadowToast.getTextOfLatestToast());
        Phone.waitUntil("the licence server refuses again", () -> alertMessage().toString().startsWith("License update"));
        assertTrue(ActAPI.isSponsored());
    }

    @Test
    public void accelerationToggles() {
        DashVPNActivity activity = MainScreen.open().get();
        Button button = activity.findViewById(R.id.accelerationBtn);
        SharedPreferences prefs = app.getSharedPreferences(DashVPNActivity.APP_SETTINGS, Context.MODE_PRIVATE);

        // Each tap flips the engine's acceleration, the saved acceleration_state and the button
        // label. Reading each flag with the opposite default proves the value was actually
        // written.
        button.performClick();
        assertTrue(ActAPI.getAcceleration());
        assertTrue(prefs.getBoolean("acceleration_state", false));
        assertEquals("Accelerate On", button.getText().toString());
        assertEquals("Acceleration Turned On", ShadowToast.getTextOfLatestToast());
        button.performClick();
        assertFalse(ActAPI.getAcceleration());
        assertFalse(prefs.getBoolean("acceleration_state", true));
        assertEquals("Accelerate Off", button.getText().toString());
    }

    @Test
    public void accelerationIsRestoredAtStart() {
        // Saved before the screen opens, so the screen must read it back at start and pass it to
        // the engine and its own isAccelerated field.
        app.getSharedPreferences(DashVPNActivity.APP_SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean("acceleration_state", true).commit();
        DashVPNActivity activity = MainScreen.open().get();
        assertTrue(ActAPI.getAcceleration());
        assertTrue(activity.isAccelerated);
        assertEquals("Accelerate On", ((Button) activity.findViewById(R.id.accelerationBtn)).getText().toString());
    }

    @Test
    public void systemRevokingTheVpnStopsItThenConnectWorksAgain() {
        DashVPNActivity activity = MainScreen.open().get();
        activity.findViewById(R.id.vpn_action).performClick();
        Phone.grantVpnConsent(activity);
        // The service is built by hand rather than through runStartedServices, so the test keeps
        // its controller and can call onRevoke and destroy on the same instance.
        ServiceController<DashVPNService> service = Robolectric.buildService(DashVPNService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Phone.waitUntil("the VPN is connected", ActAPI::isVpnConnected);

        // onRevoke is the callback the system makes when it takes the VPN away; afterwards the
        // screen must show Connect and no longer want a connection.
        service.get().onRevoke();
        Phone.idle(Duration.ZERO);
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(activity.shouldBeConnected());
        assertEquals(activity.getString(R.string.vpn_connect), text(activity));

        // The revoked service is destroyed first, so MainScreen.connect builds and starts a new
        // one from the next started intent.
        service.destroy();
        MainScreen.connect(activity);
        assertEquals(activity.getString(R.string.vpn_disconnect), text(activity));
        activity.findViewById(R.id.vpn_action).performClick();
        Phone.idle(Duration.ZERO);
        assertFalse(ActAPI.isVpnConnected());
        assertEquals(activity.getString(R.string.vpn_connect), text(activity));
    }

    @Test
    public void engineAlertsReachTheUser() throws Exception {
        // as in a new process: the alert handler is a singleton bound to the first main screen
        Field instance = ActAlertHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainScreen.open();

        // contentEquals compares the characters of the CharSequence that alertMessage returns,
        // whatever its concrete type is.
        Phone.waitUntil("the refused licence update is shown",
                () -> "License update: no licence for this device".contentEquals(alertMessage()));
    }

    @Test
    public void engineAlertsReachTheMainScreenOpenedAgain() {
        ActivityController<DashVPNActivity> first = MainScreen.open();
        Phone.waitUntil("the refused licence update is shown", () -> alertMessage().length() > 0);
        // The first screen is taken through pause, stop and destroy, so the screen opened next is
        // the only live main screen.
        first.pause().stop().destroy();

        DashVPNActivity again = MainScreen.open().get();
        Phone.waitUntil("the refused licence update is shown on the screen opened again", () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            Context owner = alert == null ? null : alert.getContext();
            // Unwraps context wrappers, such as a themed context, until it reaches the owning
            // activity; it stops early at any context that is not a wrapper. Comparing the result
            // with again proves that the alert was shown on the new screen and not on the
            // destroyed one.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            return owner == again && alertMessage().length() > 0;
        });
    }
}
