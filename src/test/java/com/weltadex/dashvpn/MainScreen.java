package com.weltadex.dashvpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;

import com.google.android.material.navigation.NavigationView;
import com.weltadex.browser.ActBrowser;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.testing.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Opens the main screen as the user does and waits until its start is done. */
public final class MainScreen {

    private MainScreen() {
    }

    /**
     * Also waits until the licence check of its first onResume has run (on a timer while the
     * engine was still starting): a refused licence opens the hard paywall then, and would stop a
     * VPN connected before it.
     */
    public static ActivityController<DashVPNActivity> open() {
        ActivityController<DashVPNActivity> screen = Robolectric.buildActivity(DashVPNActivity.class).setup();
        final DashVPNActivity activity = screen.get();
        Phone.waitUntil("the engine is initialised and the browser created",
                () -> ActAPI.actIsInited() && activity.browser != null);
        Phone.waitUntil("the licence check has run", () -> {
            int state = ActAPI.getLicenseState();
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return (state >= 2 && state <= 7)
                    || (next != null && HardPaywall.class.getName().equals(next.getComponent().getClassName()));
        });
        return screen;
    }

    /** Taps Connect, answers the system's VPN consent if it asks, and waits until connected. */
    public static void connect(DashVPNActivity activity) {
        activity.findViewById(R.id.vpn_action).performClick();
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            Phone.grantVpnConsent(activity);
        }
        Phone.runStartedServices();
        Phone.waitUntil("the VPN is connected", ActAPI::isVpnConnected);
    }

    /** Taps an item of the main screen's drawer menu. */
    public static void tapDrawer(DashVPNActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nv)).getMenu().performIdentifierAction(item, 0);
        Phone.idle(Duration.ZERO);
    }

    /**
     * Opens the in-app browser from the main screen's action_browser item, as the user does, and
     * lets its start finish (it loads the typed history 2 s after it was created).
     */
    public static ActBrowser openBrowser(DashVPNActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_browser);
        Phone.idle(Duration.ofSeconds(2));
        return activity.browser;
    }
}
