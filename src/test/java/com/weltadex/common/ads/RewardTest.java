/*
 * Tests how watched ads turn into VPN minutes through RewardManager. It covers the in-house ad's
 * close, the per-view step of a minutes cycle from the remote config with its fallbacks, the
 * preview of the next reward, and how added minutes move the reward end time. Ads.reset runs
 * before and after every test, so a config or reward set by one test does not reach the next.
 */
package com.weltadex.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.weltadex.dashvpn.MainScreen;
import com.weltadex.dashvpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rewards of watched ads: the in-house ad's, and the minutes each view earns. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    @Before
    @After
    public void freshAds() {
        Ads.reset();
    }

    /**
     * Records a reward for the given view number of a swipe sequence, where 1 is the first view
     * and 0 means outside a sequence. Returns the minutes RewardManager granted for it.
     */
    private static int reward(int views) throws Exception {
        RewardManager rewards = RewardManager.getInstance(RuntimeEnvironment.getApplication());
        rewards.recordSwipeReward(views);
        return rewards.getLastRewardMinutes();
    }

    @Test
    public void inHouseAdClosesWithAReward() throws Exception {
        MainScreen.open();
        // as AdViewManager and AdActivity open it when no network ad is ready
        DefaultAdActivity ad = Robolectric.buildActivity(DefaultAdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DefaultAdActivity.class)).setup().get();
        // This is taken in seconds before the click, and the end time counts from a later moment,
        // so it is at least start plus 300.
        long start = System.currentTimeMillis() / 1000;
        ad.findViewById(R.id.default_ad_close).performClick();
        assertTrue(ad.isFinishing());
        assertEquals(5, RewardManager.getInstance(ad).getLastRewardMinutes());
        assertTrue(Ads.rewardEndsAt() >= start + 5 * 60);
    }

    @Test
    public void eachViewEarnsItsStepOfTheCycleFromTheFirstAndWrapsAround() throws Exception {
        // With three steps, view n gets step (n - 1) mod 3. View 3 gets 11, view 4 wraps to 7, and
        // view 8 gives 7 mod 3 = 1, so 9.
        Ads.config("{\"reward_minutes_cycle\":[7,9,11]}");
        assertEquals("outside a swipe sequence", 7, reward(0));
        assertEquals(7, reward(1));
        assertEquals(11, reward(3));
        assertEquals(7, reward(4));
        assertEquals(9, reward(8));
    }

    @Test
    public void withoutTheCycleInTheConfigTheInterstitialCycleThenTheBuiltInOneApplies() throws Exception {
        Ads.config("{\"interstitial_ad_reward_minutes_cycle\":[15,25]}");
        // View 2 takes the second step of the interstitial cycle, 25.
        assertEquals(25, reward(2));
        // An empty cycle counts as absent, so the built-in cycle applies. In it, view 13 wraps
        // back to the same 5 as view 1.
        Ads.config("{\"reward_minutes_cycle\":[]}");
        assertEquals(5, reward(1));
        assertEquals(10, reward(3));
        assertEquals(520, reward(12));
        assertEquals(5, reward(13));
    }

    @Test
    public void theNextRewardTimeFallsBackToTheDefaultCycleAndWrapsAround() throws Exception {
        RewardManager rewards = RewardManager.getInstance(RuntimeEnvironment.getApplication());
        Ads.config("{}");
        assertEquals(5, rewards.getNextRewardTime());
        Ads.config("{\"reward_minutes_cycle\":[7]}");
        // A stored count of 1 makes the next view the second, and the one-step cycle wraps it back
        // to 7.
        RuntimeEnvironment.getApplication().getSharedPreferences("reward_manager", Context.MODE_PRIVATE)
                .edit().putInt("session_reward_count", 1).commit();
        assertEquals(7, rewards.getNextRewardTime());
    }

    @Test
    public void addedMinutesRunFromNowOnceTheEarlierRewardHasRunOut() throws Exception {
        RewardManager rewards = RewardManager.getInstance(RuntimeEnvironment.getApplication());
        // This puts the earned time a day in the past, so the 15 minutes must count from now
        // rather than from the old end.
        rewards.setRewardedSecondsRemainingForTesting(-24 * 60 * 60);
        long start = System.currentTimeMillis() / 1000;
        rewards.addRewardedMinutes(15);
        assertTrue(Ads.rewardEndsAt() >= start + 15 * 60);
    }
}
