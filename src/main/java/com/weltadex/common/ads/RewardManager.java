/*
 * Tracks rewarded ad time as one end timestamp in epoch seconds, kept in a private
 * "reward_manager" preferences file along with lifetime and session counters. getInstance builds
 * the single instance, whose constructor opens that file and the "fv_settings" app file into
 * static fields, then fills two lookup maps. Every reward method extends "reward_ends_at" from its
 * current value if still in the future, otherwise from now, and the reader methods turn that
 * timestamp into remaining minutes or seconds. Reward amounts come from AppConfig keys, with
 * built-in fallbacks.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.dash.actclient.AppConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RewardManager {

    private static final String TAG = "RewardManager";

    /**
     * Static so every method reads the preferences opened by the one constructor call; getInstance
     * must run before any instance method is used.
     */
    private static RewardManager instance;
    private static SharedPreferences rewardManagerSharedPref;
    private static SharedPreferences appSharedPref;

    /**
     * Filled only inside getInstance, keyed by enum ordinal; getRewardConsumeType and
     * getRewardDetailsDebug read them for their default names.
     */
    private static Map<Integer, String> rewardConsumeTypesMap;
    private static Map<Integer, String> maxRewardTypesMap;

    private static final String REWARD_MGR_PREFS = "reward_manager";

    private static final int DEFAULT_COMMERCIAL_REWARD_MINUTES = 20;
    private static final int[] DEFAULT_REWARD_MINUTES_CYCLE = {5,10,15};
    private static final int DEFAULT_MAX_SESSION_REWARD = Integer.MAX_VALUE;
    private static final MaxRewardsLimitType DEFAULT_MAX_REWARD_LIMIT = MaxRewardsLimitType.NO_LIMIT;
    private static final RewardConsumeType DEFAULT_REWARD_CONSUME_TYPE = RewardConsumeType.WALL_CLOCK_MINUTES;
    private static final int DEFAULT_MAX_SINGLE_REWARD_MINUTES = 840;

    /**
     * Last fallback in getNextRewardMinutes when neither stored preferences nor config give a
     * positive value.
     */
    private static final int DEFAULT_REWARD_FOR_FIRST_VIEW = 10;

    private enum RewardConsumeType {
        WALL_CLOCK_MINUTES,
        VPN_MINUTES,
        VPN_BYTES,
        INTERFACE_BYTES
    }

    private enum MaxRewardsLimitType {
        NO_LIMIT,
        UNTIL_MIDNIGHT_MINUTES,
        CUSTOM_MINUTES
    }

    /**
     * Instantiate using the shared application preference context.
     *
     * @param context Must not be null
     */
    public static RewardManager getInstance(Context context) throws Exception {
        // Once an instance exists, later calls return it and ignore their context, so the maps are
        // built only once.
        if (instance != null) return instance;

        if (context == null) throw new Exception("Application context cannot be null");

        // The constructor runs before the maps are filled; the instance is not usable through the
        // map-based methods until this method returns.
        instance = new RewardManager(context);

        rewardConsumeTypesMap = new HashMap<>();
        rewardConsumeTypesMap.put(RewardConsumeType.WALL_CLOCK_MINUTES.ordinal(), "reward_wall_clock_minutes");
        rewardConsumeTypesMap.put(RewardConsumeType.VPN_MINUTES.ordinal(), "reward_vpn_minutes");
        rewardConsumeTypesMap.put(RewardConsumeType.VPN_BYTES.ordinal(), "reward_vpn_bytes");
        rewardConsumeTypesMap.put(RewardConsumeType.INTERFACE_BYTES.ordinal(), "reward_interface_bytes");

        maxRewardTypesMap = new HashMap<>();
        maxRewardTypesMap.put(MaxRewardsLimitType.NO_LIMIT.ordinal(), "reward_no_limit");
        maxRewardTypesMap.put(MaxRewardsLimitType.UNTIL_MIDNIGHT_MINUTES.ordinal(), "reward_until_midnight");
        maxRewardTypesMap.put(MaxRewardsLimitType.CUSTOM_MINUTES.ordinal(), "reward_custom_minutes");

        return instance;
    }

    private RewardManager(Context context) {
        rewardManagerSharedPref = context.getApplicationContext().getSharedPreferences(REWARD_MGR_PREFS, Context.MODE_PRIVATE);
        appSharedPref = context.getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
    }

    /**
     * This method supports new dynamic ads reward pay out minutes.
     *
     * @return always true.
     */
    public boolean recordSwipeReward(int nViews) {
        // Epoch seconds; every timestamp this class stores is in seconds, not milliseconds.
        long currentTs = System.currentTimeMillis()/1000;

        //(re)set the timestamp of user's recent active ad viewing
        rewardManagerSharedPref.edit().putLong("reward_view_timestamp", currentTs).apply();

        // Clears the app-level flag, so a recorded reward marks the ad sequence as finished.
        if (appSharedPref.getBoolean("incomplete_ad_sequence_started", false))
            appSharedPref.edit().putBoolean("incomplete_ad_sequence_started", false).apply();

        // Grows on every reward of this kind and is never reset in this class.
        int lifetimeRewardCount = rewardManagerSharedPref.getInt("lifetime_reward_count", 0);
        lifetimeRewardCount++;
        rewardManagerSharedPref.edit().putInt("lifetime_reward_count", lifetimeRewardCount).apply();

        //Load dynamic plan, if available else use the default plan.
        int[] rewardCycle = AppConfig.getIntArray("reward_minutes_cycle", null);

        // Lookup order is "reward_minutes_cycle", then "interstitial_ad_reward_minutes_cycle",
        // then the built-in twelve-step list.
        if (rewardCycle==null || rewardCycle.length==0) {
            rewardCycle = AppConfig.getIntArray("interstitial_ad_reward_minutes_cycle", null);
        }

        if (rewardCycle==null || rewardCycle.length==0) {
            rewardCycle = new int[]{5,5,10,10,20,20,20,30,200,300,300,520};
        }

        // nViews counts from 1: nViews=3 picks index 2, which is 10 minutes in the built-in list,
        // and nViews=13 wraps to index 0, which is 5 minutes. Outside a swipe sequence it is 0,
        // which counts as the first view.
        int nextRewardMin = rewardCycle[Math.max(nViews-1, 0) % rewardCycle.length];

        // A missing key reads as 0, which is always earlier than now, so a first reward starts
        // from the current time.
        long rewardEndsAt = rewardManagerSharedPref.getLong("reward_ends_at", 0);

        /*if not already active, start from current timestamp otherwise reuse the valid timestamp*/
        long startTs = (rewardEndsAt>=currentTs) ? rewardEndsAt : currentTs;
        /*calculate new endTs by adding new rewarded number of seconds*/
        long endTs = startTs + (nextRewardMin*60);
        // Example: ends at 1000, now 900, reward 10 minutes gives 1000+600=1600; if it ended at
        // 800 instead, the result is 900+600=1500.
        rewardManagerSharedPref.edit().putInt("last_reward_minutes", nextRewardMin).apply();
        rewardManagerSharedPref.edit().putLong("reward_ends_at", endTs).apply();

        return true;
    }

    public boolean recordReward() {
        // The cycle position is read from the app settings file, not from this class's own file.
        int nViews = appSharedPref.getInt("current_ad_cycle_count", 0);
        return recordSwipeReward(nViews);
    }

    /**
     * The two configured lists are consulted here, then the default {5,10,15}, indexed by the
     * 0-based "session_reward_count", which wraps around past the list's end.
     */
    public int getNextRewardTime() {

        //Load dynamic plan, if available else use the default plan.
        int[] rewardCycle = AppConfig.getIntArray("reward_minutes_cycle", null);
        if (rewardCycle==null || rewardCycle.length==0)
            rewardCycle = AppConfig.getIntArray("interstitial_ad_reward_minutes_cycle", null);
        if (rewardCycle==null || rewardCycle.length==0)
            rewardCycle = DEFAULT_REWARD_MINUTES_CYCLE;

        int nViews = rewardManagerSharedPref.getInt("session_reward_count", 0);
        return rewardCycle[nViews % rewardCycle.length];
    }

    /**
     * Resets only the session count; session minutes and the end time stay as they are.
     */
    public void resetRewardCount() {
        rewardManagerSharedPref.edit().putInt("session_reward_count", 0).apply();
    }

    /**
     * Starts a new session at the first step: with {5,10,15} and tsStarted 1000 it stores count 1,
     * minutes 5, end 1300 and next 10, so the list needs at least two entries.
     */
    private void resetRewardCycle(int[] rewardCycle, long tsStarted) {
        rewardManagerSharedPref.edit().putInt("session_reward_count", 1).apply();
        rewardManagerSharedPref.edit().putInt("session_reward_minutes", rewardCycle[0]).apply();
        rewardManagerSharedPref.edit().putInt("last_reward_minutes", rewardCycle[0]).apply();
        rewardManagerSharedPref.edit().putLong("reward_started_at", tsStarted).apply();
        rewardManagerSharedPref.edit().putLong("reward_ends_at", tsStarted+(rewardCycle[0]*60)).apply();
        rewardManagerSharedPref.edit().putInt("next_reward_minutes", rewardCycle[1]).apply();
    }

    public boolean recordRewardForCommercialBreak() {
        long currentTs = System.currentTimeMillis()/1000;

        //get commercial_break_reward_minutes from appconfig
        int rewardedMinutes = AppConfig.getInt("commercial_break_reward_minutes", 0);

        // A config value of zero or less falls back to 20 minutes.
        rewardedMinutes = (rewardedMinutes>0) ? rewardedMinutes : DEFAULT_COMMERCIAL_REWARD_MINUTES;

        // Session minutes accumulate across commercial breaks until something overwrites them.
        int totalReward = rewardManagerSharedPref.getInt("session_reward_minutes", 0);
        totalReward += rewardedMinutes;

        long curEndsAt = rewardManagerSharedPref.getLong("reward_ends_at", 0);

        // if not already active, start from current timestamp otherwise reuse the valid timestamp
        long ts = ((curEndsAt>0) && (curEndsAt>=currentTs)) ? curEndsAt : currentTs;

        // calculate new endTs from currentTs by adding new rewarded number of seconds
        long reward_ends_at = ts + (rewardedMinutes*60);

        rewardManagerSharedPref.edit().putInt("session_reward_minutes", totalReward).apply();
        rewardManagerSharedPref.edit().putInt("last_reward_minutes", rewardedMinutes).apply();
        rewardManagerSharedPref.edit().putLong("reward_ends_at", reward_ends_at).apply();

        return true;
    }

    /**
     * Returns 0 when no reward was ever stored.
     */
    private long getRewardEndsAt() {
        return rewardManagerSharedPref.getLong("reward_ends_at", 0);
    }

    /**
     * Sets the value of reward ends at with respect to current timestamp.
     *
     * @param seconds Value to set
     */
    public void setRewardedSecondsRemainingForTesting(long seconds) {
        Log.d(TAG, "setting rewarded seconds to " + seconds + " for testing");
        // A negative argument puts the end time in the past, so the remaining-time readers report
        // 0.
        long tsEnds = System.currentTimeMillis()/1000 + seconds;
        rewardManagerSharedPref.edit().putLong("reward_ends_at", tsEnds).apply();
    }

    /**
     * Simple increment of session rewarded minutes and reward expiry time with supplied value.
     *
     * @param timeToAdd The additional minutes to add to current limits.
     */
    public void addRewardedMinutes(int timeToAdd) {
        int sessionTimeMinutes = rewardManagerSharedPref.getInt("session_reward_minutes", 0);
        // A missing or already passed end time counts as now, so the reward runs from the present;
        // a stored end time still ahead is extended from its own value.
        long startTs = Math.max(rewardManagerSharedPref.getLong("reward_ends_at", 0), System.currentTimeMillis()/1000);

        rewardManagerSharedPref.edit().putInt("session_reward_minutes", sessionTimeMinutes + timeToAdd).apply();
        rewardManagerSharedPref.edit().putLong("reward_ends_at", startTs + timeToAdd*60).apply();

    }

    public void setMinimumVPNSecondsRemaining() {
        Log.d(TAG, "Setting rewarded seconds to minimum VPN Time");

        // Minutes use integer division, so a config of 90 seconds stores 1 minute while the end
        // time gets the full 90 seconds.
        rewardManagerSharedPref.edit().putInt("session_reward_minutes", AppConfig.getInt("vpn_min_session_seconds", 60)/60).apply();
        rewardManagerSharedPref.edit().putLong("reward_ends_at", System.currentTimeMillis()/1000 + AppConfig.getLong("vpn_min_session_seconds", 60)).apply();
    }

    /**
     * Returns the currently valid rewarded minutes.
     *
     * @return The minutes remaining or 0 if there are no rewarded minutes to redeem
     */
    public int getRewardedMinutesRemaining() {
        long endsAt = getRewardEndsAt();

        // Zero or a missing key means nothing was rewarded.
        if (endsAt <= 0) return 0;

        // Integer division truncates: 150 seconds left gives 2 minutes, and a past end time gives
        // a negative value that is clamped to 0.
        int minutesRemaining = (int)((endsAt - System.currentTimeMillis()/1000)/60);

        return minutesRemaining < 0 ? 0 : minutesRemaining;
    }

    /**
     * Returns the currently valid count of rewarded seconds.
     *
     * @return integer count of seconds remaining, 0 if none were rewarded.
     */
    public int getRewardedSecondsRemaining() {
        // Built from whole minutes, so 150 seconds left is reported as 120.
        return getRewardedMinutesRemaining()*60;
    }

    private int getNextRewardMinutes() {
        // Fallback chain: stored "next_reward_minutes", then the "first_view_reward_minutes"
        // config, then 10, taking the first value above 0.
        int nextReward = rewardManagerSharedPref.getInt("next_reward_minutes", 0);
        nextReward = nextReward > 0 ? nextReward : AppConfig.getInt("first_view_reward_minutes", 0);
        nextReward = nextReward > 0 ? nextReward : DEFAULT_REWARD_FOR_FIRST_VIEW;
        return nextReward;
    }

    private int getNextRewardSeconds() {
        return getNextRewardMinutes()*60;
    }

    /**
     * Returns the most recently set minutes added to the reward counter.
     *
     * @return The integer minutes count or 0 if none were determined.
     */
    public int getLastRewardMinutes() {
        return rewardManagerSharedPref.getInt("last_reward_minutes", 0);
    }

    public int getLastRewardSeconds() {
        return getLastRewardMinutes()*60;
    }

    /**
     * Package-private debug summary; the stored seconds are multiplied by 1000 because Date takes
     * milliseconds.
     */
    String getRewardDetailsDebug() {
        int lifetimeRewardCount = rewardManagerSharedPref.getInt("lifetime_reward_count", 0);
        int sessionRewardCount = rewardManagerSharedPref.getInt("session_reward_count", 0);
        int sessionRewardMinutes = rewardManagerSharedPref.getInt("session_reward_minutes", 0);
        String consumeType = getRewardConsumeType();

        // Shows the configured limit name, or "reward_no_limit" from the map when config has none.
        String rewardLimitType = AppConfig.getString("reward_limit_type", null);
        if (rewardLimitType==null || rewardLimitType.isEmpty())
            rewardLimitType = maxRewardTypesMap.get(DEFAULT_MAX_REWARD_LIMIT.ordinal());

        long remainingTS = rewardManagerSharedPref.getLong("reward_ends_at", 0);

        Date ts = new Date(remainingTS * 1000L);

        return "Rewards minutes remaining:" + getRewardedMinutesRemaining() +
        ", Valid until:" + ts +
        ", Rewards earned(" + sessionRewardCount + "):" + sessionRewardMinutes +
        ", Life time views:" + lifetimeRewardCount +
        ", Consume type:" + consumeType +
        ", Limit Type:" + rewardLimitType +
        ", Last reward minutes:" + getLastRewardMinutes() +
        ", Next reward minutes:" + getNextRewardMinutes();
    }

    /* Returns remote configed rewarded consume type if possible, otherwise the default type value.
     *
     * @return The key referencing type of consume remote config.
     */
    public String getRewardConsumeType() {
        // An empty or missing config value falls back to the name mapped from WALL_CLOCK_MINUTES,
        // which needs the map that getInstance builds.
        String rewardConsumeType = AppConfig.getString("reward_consume_type", null);

        if (rewardConsumeType==null || rewardConsumeType.isEmpty())
            rewardConsumeType = rewardConsumeTypesMap.get(DEFAULT_REWARD_CONSUME_TYPE.ordinal());

        return rewardConsumeType;
    }

    /**
     * The remaining, next and last values are in seconds; the counts and session minutes are raw;
     * the end time is epoch seconds cast to int; the commercial-break flag comes from config and
     * defaults to 0.
     */
    public Map<String, Integer> getRewardInfo() {
        Map<String, Integer> rewardInfo = new HashMap<>();
        rewardInfo.put("reward_remaining_seconds", getRewardedSecondsRemaining());
        rewardInfo.put("reward_next_seconds", getNextRewardSeconds());
        rewardInfo.put("reward_last_seconds", getLastRewardSeconds());
        rewardInfo.put("reward_lifetime_count", rewardManagerSharedPref.getInt("lifetime_reward_count", 0));
        rewardInfo.put("reward_session_count", rewardManagerSharedPref.getInt("session_reward_count", 0));
        rewardInfo.put("reward_session_minutes", rewardManagerSharedPref.getInt("session_reward_minutes", 0));
        rewardInfo.put("reward_ends_at", (int)getRewardEndsAt());
        rewardInfo.put("enable_commercial_break", AppConfig.getInt("enable_commercial_break_connect", 0));

        return rewardInfo;
    }
}
