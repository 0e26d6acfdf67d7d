package com.weltadex.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltadex.dashvpn.ActEventHandler;
import com.weltadex.dashvpn.IntroPrivacyActivity;
import com.weltadex.dashvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J32: the screens' events reach the analytics delegate (Firebase); the engine's are capped daily. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Pair<String, Bundle>> logged() {
        return FirebaseAnalytics.getInstance(app).getLoggedEvents();
    }

    private long loggedCount(String name) {
        return logged().stream().filter(event -> event.first.equals(name)).count();
    }

    @Test
    public void screenEventReachesFirebase() {
        IntroPrivacyActivity intro = Robolectric.buildActivity(IntroPrivacyActivity.class).setup().get();
        intro.findViewById(R.id.launch_main_screen).performClick();

        Pair<String, Bundle> last = logged().get(logged().size() - 1);
        assertEquals(AnalyticsManager.AAE_PRIVACY_SCR_LETS_GO, last.first);
        assertEquals(AnalyticsManager.AAE_PRIVACY_SCR_LETS_GO, last.second.getString("click"));
    }

    @Test
    public void engineEventsStopAtDailyCapUntilNextDay() {
        ActEventHandler engineEvents = ActEventHandler.getInstance(app);
        for (int i = 0; i < 301; i++) {
            engineEvents.handleActEvent("vpn_connected", "connected");
        }
        assertEquals("max_daily_client_analytics defaults to 300", 300, loggedCount("vpn_connected"));

        app.getSharedPreferences(ActAnalytics.ANALYTICS_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(ActAnalytics.LAST_ACTCLIENT_ANALYTICS_DATE, "2000-01-01").commit();
        engineEvents.handleActEvent("vpn_connected", "connected");
        assertEquals(301, loggedCount("vpn_connected"));
    }
}
