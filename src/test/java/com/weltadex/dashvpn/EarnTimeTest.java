/*
 * Tests the earn-time flow that gates a sponsored connect. It covers the EarnTimeSlider options
 * drawn from the config, the AdSwipeActivity run of ads the picked option asks for, the minutes
 * each ad rewards, and storing and resuming a sequence closed early. Ads.next hands over the
 * controller of the next activity the app started, and the helpers move lifecycles by hand: a
 * screen covered by an ad is paused and stopped, then restarted, started and resumed once the ad
 * closes. Ads.reset before and after each test keeps one test's config and stored sequence from
 * reaching the next.
 */
package com.weltadex.dashvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdSwipeActivity;
import com.weltadex.common.ads.Ads;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.testing.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.ads.BlankAd;

/** Earning VPN time: the options, the swipe sequence through the ad screens, resuming; a connect's ads. */
@RunWith(RobolectricTestRunner.class)
public class EarnTimeTest {

    /**
     * The main screen's controller. openMainScreen sets it, and the helpers pause or restart it
     * around each ad.
     */
    private ActivityController<DashVPNActivity> main;

    @Before
    @After
    public void freshAds() {
        Ads.reset();
    }

    /** The main screen, with the given remote config once its own has come from the control plane. */
    private void openMainScreen(String config) {
        main = MainScreen.open();
        Phone.waitUntil("the device is sponsored, with its remote config",
                () -> ActAPI.isSponsored() && AppConfig.getInt("config_refresh_interval", 0) > 0);
        // This is applied only after the wait, so the test's config comes after the one the
        // control plane sent.
        Ads.config(config);
    }

    /** The user picks the first option of the earn-time screen that the main screen opened. */
    private ActivityController<AdSwipeActivity> pickFirstOption(EarnTimeSlider slider) {
        // From here on the swipe screen covers main, so main's lifecycle is moved by hand to
        // match.
        main.pause().stop();
        slider.findViewById(R.id.labelMinTime).performClick();
        assertTrue(slider.isFinishing());
        return Ads.next(AdSwipeActivity.class);
    }

    /** Watches the (blank) ad of the given type, which the app has opened, to its end. */
    private void watchAd(AdNetworkManager.AdType type) {
        ActivityController<AdActivity> ad = Ads.next(AdActivity.class);
        // The ad screen receives the type as its ordinal in the adType extra. The default of -1
        // makes a missing extra fail.
        assertEquals(type.ordinal(), ad.get().getIntent().getIntExtra("adType", -1));
        // Gives the ad screen half a second to open the blank ad it shows.
        Phone.idle(Duration.ofMillis(500));
        ActivityController<BlankAd> blank = Ads.next(BlankAd.class);
        // Backing out of the blank ad ends it, and the ad screen must then finish on its own.
        blank.get().onBackPressed();
        blank.pause().stop().destroy();
        assertTrue("the ad screen closes with its ad", ad.get().isFinishing());
        ad.pause().stop().destroy();
    }

    /** Waits for an ad, swipes left, and watches it. */
    private void watchOneAd(ActivityController<AdSwipeActivity> swipe, AdNetworkManager.AdType type) {
        // Leaves the swipe screen time to have an ad ready before the swipe.
        Phone.idle(Duration.ofSeconds(3));
        Ads.swipeLeft(swipe.get().findViewById(R.id.rootview));
        swipe.pause().stop();
        watchAd(type);
        // Returns to the swipe screen once the ad is gone, ready for the next swipe.
        swipe.restart().start().resume();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aSponsoredConnectOffersTheOptionsOfTheConfigAndConnectsAfterTheAdsOfTheOnePicked() throws Exception {
        // Sets three options with their ad counts, and a cycle whose first three steps, 4 + 5 + 6,
        // add up to the 15 minutes of the first option.
        openMainScreen("{\"vpn_max_ads_on_connect\":3,\"ad_slider_configuration\":[[15,3],[45,6],[60,9]],"
                + "\"reward_minutes_cycle\":[4,5,6,9,10,11]}");
        main.get().findViewById(R.id.vpn_action).performClick();
        assertFalse("no VPN before the ads", Ads.appSettings().getBoolean("vpnShouldBeConnected", false));
        EarnTimeSlider slider = Ads.next(EarnTimeSlider.class).get();
        assertEquals("Connect for 15 Minutes", text(slider, R.id.labelMinTime));
        assertEquals("Watch 3 Ads", text(slider, R.id.labelMinAds));
        assertEquals("Connect for 45 Minutes", text(slider, R.id.labelMidTime));
        assertEquals("Watch 6 Ads", text(slider, R.id.labelMidAds));
        // Sixty minutes are shown as 1 Hour.
        assertEquals("Connect for 1 Hour", text(slider, R.id.labelMaxTime));
        assertEquals("Watch 9 Ads", text(slider, R.id.labelMaxAds));

        ActivityController<AdSwipeActivity> swipe = pickFirstOption(slider);
        long start = System.currentTimeMillis() / 1000;
        for (int minutes : new int[]{4, 5, 6}) {
            watchOneAd(swipe, AdNetworkManager.AdType.INTERSTITIAL);
            assertEquals(minutes, RewardManager.getInstance(slider).getLastRewardMinutes());
        }
        assertEquals("3/3 Ads Watched", text(swipe.get(), R.id.ads_watched));
        long earned = Ads.rewardEndsAt() - start;
        long spent = System.currentTimeMillis() / 1000 - start;
        // The end time counts from some moment between start and now. So the earned seconds lie
        // between 900 and 900 plus the seconds the test took.
        assertTrue("15 minutes earned, not " + earned + " s", earned >= 15 * 60 && earned <= 15 * 60 + spent);

        swipe.get().findViewById(R.id.close_btn).performClick();
        assertTrue(swipe.get().isFinishing());
        swipe.pause().stop().destroy();
        main.restart().start().resume();
        // Closing the swipe screen returns to main, where the VPN consent still has to be granted
        // before the VPN connects.
        Phone.grantVpnConsent(main.get());
        Phone.runStartedServices();
        Phone.waitUntil("the VPN is connected", ActAPI::isVpnConnected);
    }

    @Test
    public void withoutOptionsAConnectShowsTheAdsOfTheConfigInTurnThenConnects() {
        // Only the ad count is set here, with no slider options and no reward cycle.
        openMainScreen("{\"vpn_max_ads_on_connect\":3}");
        main.get().findViewById(R.id.vpn_action).performClick();
        // the first as asked, then the rewarded ads that are ready in their place
        for (AdNetworkManager.AdType type : new AdNetworkManager.AdType[]{AdNetworkManager.AdType.INTERSTITIAL,
                AdNetworkManager.AdType.REWARDED, AdNetworkManager.AdType.REWARDED}) {
            main.pause().stop();
            watchAd(type);
            main.restart().start().resume();
            // Lets the main screen open the next ad after it resumes.
            Phone.idle(Duration.ZERO);
        }
        Phone.grantVpnConsent(main.get());
        Phone.runStartedServices();
        Phone.waitUntil("the VPN is connected", ActAPI::isVpnConnected);
    }

    @Test
    public void earlyCloseOfARewardedRunStoresTheSequenceAndTheOptionsOfferToResumeIt() {
        // No slider options are set, so the first default option, 30 minutes for 4 ads, is picked.
        // That gives the stored total of 4.
        openMainScreen("{\"enable_rewarded_ads\":1}");
        main.get().showAdOptionsAndConnect();
        ActivityController<AdSwipeActivity> swipe = pickFirstOption(Ads.next(EarnTimeSlider.class).get());
        watchOneAd(swipe, AdNetworkManager.AdType.REWARDED);
        swipe.get().findViewById(R.id.close_btn).performClick();
        assertTrue(swipe.get().isFinishing());
        assertTrue(Ads.appSettings().getBoolean("incomplete_ad_sequence", false));
        assertEquals(1, Ads.appSettings().getInt("incomplete_ad_sequence_watched", 0));
        assertEquals(4, Ads.appSettings().getInt("incomplete_ad_sequence_total", 0));
        swipe.pause().stop().destroy();

        // The stored 1 of 4 turns the first option into a resume offer at ad 1 + 1 = 2.
        main.get().showAdOptionsAndConnect();
        EarnTimeSlider slider = Ads.next(EarnTimeSlider.class).get();
        assertEquals("Resume: ad 2 of 4", text(slider, R.id.labelMinTime));
        slider.findViewById(R.id.labelMinTime).performClick();
        AdSwipeActivity resumed = Ads.next(AdSwipeActivity.class).get();
        assertEquals("1/4 Ads Watched", text(resumed, R.id.ads_watched));
    }

    @Test
    public void theSwipeScreenCountsItsTriesForAnAdOnceAfterComingBack() {
        ActivityController<AdSwipeActivity> swipe = Robolectric.buildActivity(AdSwipeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdSwipeActivity.class)
                        .putExtra("layout", R.layout.activity_ad_swipe).putExtra("ads_to_watch", 3)).setup();
        // A single pause and resume: this is the coming back whose tries must be counted only
        // once.
        swipe.pause().resume();
        // no ad comes: it tries every 3 s, and gives up with free time after ten tries, not five
        Phone.idle(Duration.ofSeconds(15));
        swipe.get().findViewById(R.id.close_btn).performClick();
        assertTrue(swipe.get().isFinishing());
        assertTrue("the sequence is kept to resume", Ads.appSettings().getBoolean("incomplete_ad_sequence", false));
    }

    @Test
    public void aResumeOfferLeftWithBackIsGoneOnceTheEarnedTimeRunsOut() {
        openMainScreen("{}");
        Ads.appSettings().edit().putBoolean("incomplete_ad_sequence", true)
                .putInt("incomplete_ad_sequence_watched", 1).putInt("incomplete_ad_sequence_total", 4).commit();
        SharedPreferences rewards = main.get().getSharedPreferences("reward_manager", Context.MODE_PRIVATE);
        // Earned time ten minutes ahead keeps the resume offer alive.
        rewards.edit().putLong("reward_ends_at", System.currentTimeMillis() / 1000 + 600).commit();
        main.get().showAdOptionsAndConnect();
        ActivityController<EarnTimeSlider> offer = Ads.next(EarnTimeSlider.class);
        assertEquals("Resume: ad 2 of 4", text(offer.get(), R.id.labelMinTime));
        offer.get().onBackPressed();
        offer.pause().stop().destroy();

        // An end time of 0 has long passed, so the stored sequence no longer counts. The default
        // 30-minute option returns with a fresh count of 0 of 4.
        rewards.edit().putLong("reward_ends_at", 0).commit();
        main.get().showAdOptionsAndConnect();
        EarnTimeSlider slider = Ads.next(EarnTimeSlider.class).get();
        assertEquals("Connect for 30 Minutes", text(slider, R.id.labelMinTime));
        assertEquals("0/4 Ads Watched", text(pickFirstOption(slider).get(), R.id.ads_watched));
        // The default of true makes a missing key fail, so the flag must be stored as false.
        assertFalse(Ads.appSettings().getBoolean("incomplete_ad_sequence_started", true));
    }

    @Test
    public void sliderValuesComeFromTheConfigOrTheDefaults() {
        // The slider config is a JSON string inside the config, and three well-formed pairs are
        // used as given.
        Ads.config("{\"ad_slider_configuration\":\"[[10,2],[60,5],[300,10]]\"}");
        assertArrayEquals(new int[][]{{10, 2}, {60, 5}, {300, 10}}, UtilMethods.getSliderValues());
        int[][] defaults = {{30, 4}, {120, 8}, {1440, 12}};
        // A cut-off string, four pairs instead of three, or no key at all each fall back to the
        // defaults.
        Ads.config("{\"ad_slider_configuration\":\"[[10,2],[60,\"}");
        assertArrayEquals(defaults, UtilMethods.getSliderValues());
        Ads.config("{\"ad_slider_configuration\":\"[[10,2],[60,5],[300,10],[600,20]]\"}");
        assertArrayEquals(defaults, UtilMethods.getSliderValues());
        Ads.config("{}");
        assertArrayEquals(defaults, UtilMethods.getSliderValues());
    }
}
