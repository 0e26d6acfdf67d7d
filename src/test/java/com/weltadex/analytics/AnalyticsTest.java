/*
 * Checks that events from screens and from the engine reach the analytics delegate, read through
 * Firebase's logged events and Robolectric's log. Engine events pass through ActEventHandler and
 * stop at a daily cap, 300 by default; moving the stored last date into the past starts a new
 * day's count. A loopback server plays the control plane and sends a config that sets the delegate
 * and a cap of 2. These take effect when the main screen opens again after the config has been
 * stored.
 */
package com.weltadex.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;
import com.weltadex.common.ads.Ads;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.dashvpn.ActEventHandler;
import com.weltadex.dashvpn.IntroPrivacyActivity;
import com.weltadex.dashvpn.MainScreen;
import com.weltadex.dashvpn.R;
import com.weltadex.testing.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The screens' events reach the analytics delegate that the config chooses; the engine's are capped daily. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The events logged so far as name and bundle pairs; the tests treat the last element as the
     * newest.
     */
    private List<Pair<String, Bundle>> logged() {
        return FirebaseAnalytics.getInstance(app).getLoggedEvents();
    }

    private long loggedCount(String name) {
        return logged().stream().filter(event -> event.first.equals(name)).count();
    }

    /** AppConfig keeps its config in statics, which outlive a test here: none is left for the next test. */
    @After
    public void forgetConfig() {
        Ads.reset();
    }

    @Test
    public void screenEventReachesFirebase() {
        IntroPrivacyActivity intro = Robolectric.buildActivity(IntroPrivacyActivity.class).setup().get();
        // The click logs an event whose name and "click" parameter are both the privacy screen's
        // constant.
        intro.findViewById(R.id.launch_main_screen).performClick();

        Pair<String, Bundle> last = logged().get(logged().size() - 1);
        assertEquals(AnalyticsManager.AAE_PRIVACY_SCR_LETS_GO, last.first);
        assertEquals(AnalyticsManager.AAE_PRIVACY_SCR_LETS_GO, last.second.getString("click"));
    }

    @Test
    public void engineEventsStopAtDailyCapUntilNextDay() {
        ActEventHandler engineEvents = ActEventHandler.getInstance(app);
        // 301 calls on one day: the 301st is dropped by the default cap of 300.
        for (int i = 0; i < 301; i++) {
            engineEvents.handleActEvent("vpn_connected", "connected");
        }
        assertEquals("max_daily_client_analytics defaults to 300", 300, loggedCount("vpn_connected"));

        // An old stored date makes the next event count toward a new day, so it is logged and the
        // total reaches 301.
        app.getSharedPreferences(ActAnalytics.ANALYTICS_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(ActAnalytics.LAST_ACTCLIENT_ANALYTICS_DATE, "2000-01-01").commit();
        engineEvents.handleActEvent("vpn_connected", "connected");
        assertEquals(301, loggedCount("vpn_connected"));
    }

    @Test
    public void configChoosesDelegateAndCapFromTheNextStart() throws Exception {
        // Port 0 on loopback picks a free port; the handler answers the config path with a fixed
        // JSON config.
        HttpServer controlPlane = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        controlPlane.createContext("/api/device/app_config", ex -> {
            byte[] body = "{\"status\":\"ok\",\"config\":{\"analytics_delegate\":\"google_analytics\",\"max_daily_client_analytics\":2}}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        controlPlane.start();
        // Points the control plane at the local server before the main screen starts, so its
        // config fetch lands there.
        ActAPI.actSetControlPlane("http://127.0.0.1:" + controlPlane.getAddress().getPort());
        try {
            // The first run only fetches the config and is then closed; the delegate and cap are
            // checked after the next start.
            MainScreen.open().pause().stop().destroy();
            // Waits until the fetched cap of 2 is stored in AppConfig before the second start.
            Phone.waitUntil("the config is fetched", () -> AppConfig.getInt("max_daily_client_analytics", 0) == 2);
            MainScreen.open();
        } finally {
            controlPlane.stop(0);
        }

        // Three events under a cap of 2 give two lines in the GAv4 log and none in Firebase, which
        // shows both the new delegate and the new cap.
        for (int i = 0; i < 3; i++) {
            ActEventHandler.getInstance(app).handleActEvent("vpn_connected", "connected");
        }
        assertEquals(2, ShadowLog.getLogsForTag("GAv4").stream().filter(log -> log.msg.contains(":vpn_connected")).count());
        assertEquals(0, loggedCount("vpn_connected"));
    }
}
