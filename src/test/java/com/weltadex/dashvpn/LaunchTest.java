/*
 * Checks where the splash screen leads for a given launch count stored in the "fv_settings"
 * preferences. The splashLeadsTo helper seeds "loadCount", moves the main looper's clock past the
 * splash delay and returns the activity the splash started. The tests compare that intent with the
 * privacy intro or the main screen. The first test then builds the intro from that same intent and
 * taps its button.
 */
package com.weltadex.dashvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Launch (splash, launch count) and the privacy intro's button. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Checks both sides of the 3 s delay: after 2900 ms nothing has started (peek does not consume
     * the intent), and 200 ms later, at 3100 ms in all, the splash is finishing and has stored the
     * count plus one, e.g. 9 becomes 10.
     */
    private Intent splashLeadsTo(int launchesBefore) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
        prefs.edit().putInt("loadCount", launchesBefore).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull("the splash stays 3 s", shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        assertEquals(launchesBefore + 1, prefs.getInt("loadCount", 0));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsSplashThenPrivacyIntroWhoseButtonOpensMainScreen() {
        Intent next = splashLeadsTo(0);
        assertEquals(IntroPrivacyActivity.class.getName(), next.getComponent().getClassName());

        // Building the intro from the splash's own intent gives it whatever extras the splash
        // passed along.
        IntroPrivacyActivity intro = Robolectric.buildActivity(IntroPrivacyActivity.class, next).setup().get();
        intro.findViewById(R.id.launch_main_screen).performClick();
        assertEquals(DashVPNActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void privacyIntroReturnsEveryTenthLaunchOnly() {
        // Counts 1 and 9 go straight to the main screen and 10 goes to the intro; together with 0
        // in the test above, these are the cases the test's name rests on.
        assertEquals(DashVPNActivity.class.getName(), splashLeadsTo(1).getComponent().getClassName());
        assertEquals(DashVPNActivity.class.getName(), splashLeadsTo(9).getComponent().getClassName());
        assertEquals(IntroPrivacyActivity.class.getName(), splashLeadsTo(10).getComponent().getClassName());
    }
}
