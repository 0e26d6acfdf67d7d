/*
 * Decides when and which full-screen ads are shown, using one process-wide instance that has
 * AdNetworkManager load ads and opens AdActivity or DefaultAdActivity to show them. A caller
 * starts a sequence through showAdsIfRequired, startAdChainWithAds or showOneAd, which store in
 * static fields how many ads are left and a callback to run at the end. The sequence moves on only
 * when processAdResult is called: it counts down and then either launches the next ad or
 * prefetches and runs the callback. The time of the last ad, and the app's received-byte count at
 * that moment, are saved through the IAppHelper preferences. init must run before getInstance or
 * any instance method, because those read the static fields it sets.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

public class AdViewManager {

    private static final long AD_SHOW_INTERVAL_SEC = 120;
    private static final String TAG = "AdViewManager";
    /**
     * Set once by init and returned by getInstance; it is null until init has run with a non-null
     * helper.
     */
    private static AdViewManager staticInstanceAdViewManager;
    /**
     * Static but assigned in the constructor, so static methods that use it, such as
     * resetLastAdViewBytes, need init to have run first.
     */
    private static IAppHelper appHelper;
    private static AdNetworkManager adNetworkManager;
    /**
     * Length of the current chain as passed to startAdChainWithAds; used for the progress toasts
     * and for getAdsWatched.
     */
    private static int totalAdsToShow = 0;

    public final static String TS_LAST_AD_VIEW = "ts_last_ad_view";
    public final static String LAST_AD_VIEW_BYTES = "last_ad_view_bytes";
    /**
     * Cached time of the last ad in seconds since the epoch; -1 means it has not yet been read
     * from preferences.
     */
    private long utcLastAdView = -1;
    /**
     * Number of ads still to show in the current sequence, counting the one now on screen;
     * rewarded ads are counted here too.
     */
    private static int _numInterstitialsToShow;
    /**
     * Completion callback for the current sequence; it is cleared after it runs, so one stored
     * callback runs at most once.
     */
    private static Runnable _onAdFinishedCallback;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * instance, which therefore needs one.
     */
    private Handler adPreloadHandler = new Handler();

    /**
     * Only the first call with a non-null helper has any effect; later calls return at once. It
     * reuses an existing AdNetworkManager, or initialises one with the same helper, before the
     * preload is scheduled.
     */
    public static void init(IAppHelper app) {
        // To prevent reinitialization of Ad network from activities
        if (staticInstanceAdViewManager == null && app != null) {
            staticInstanceAdViewManager = new AdViewManager(app);
            adNetworkManager = AdNetworkManager.getInstance();
            if (adNetworkManager == null) {
                AdNetworkManager.init(app);
                adNetworkManager = AdNetworkManager.getInstance();
            }

            // Must come after adNetworkManager is set, because the delayed preload calls it.
            staticInstanceAdViewManager.initAds();
        }

    }

    private AdViewManager(IAppHelper app) {
        appHelper = app;
    }

    public static AdViewManager getInstance() {
        return staticInstanceAdViewManager;
    }

    public void onPauseCB(Context context) {
        adNetworkManager.onPauseCB(context);
    }

    public void onResumeCB(Context context) {
        adNetworkManager.onResumeCB(context);
    }

    /**
     * Stores seconds, not milliseconds, together with the current received-byte count as a
     * baseline.
     */
    public void setAdViewedNow() {
        setUTCLastAdView(System.currentTimeMillis() / 1000);
        setLastAdViewBytes();
    }

    public long getUTCLastAdView() {
        // If utcLastAdView is not set, that means this is the first run,
        // just set it to now (System.currentTimeMillis())
        if (utcLastAdView < 0)
            utcLastAdView = appHelper.getAppPreference(TS_LAST_AD_VIEW, 0L);
        // A stored value of 0 means no ad has been recorded yet, so the current time is saved and
        // returned; a first call therefore gives now rather than 0.
        if (utcLastAdView == 0)
            setAdViewedNow();
        return utcLastAdView;
    }

    private void setUTCLastAdView(long utcLastAdView) {
        this.utcLastAdView = utcLastAdView;
        appHelper.saveAppPreference(TS_LAST_AD_VIEW, utcLastAdView);
    }

    private void setLastAdViewBytes() {
        appHelper.saveAppPreference(LAST_AD_VIEW_BYTES, getUsageBytes());
    }

    /**
     * Cumulative since boot for this UID; TrafficStats returns UNSUPPORTED when the device does
     * not track it.
     */
    public static long getUsageBytes() {
        // Bytes received by this app's UID
        return TrafficStats.getUidRxBytes(android.os.Process.myUid());
    }

    /**
     * Overwrites the byte baseline saved by setAdViewedNow with the value passed in.
     */
    public static void resetLastAdViewBytes(Context context, long newLastAdViewBytes) {
        appHelper.saveAppPreference(LAST_AD_VIEW_BYTES, newLastAdViewBytes);
    }

    /**
     * No time interval is checked: an ad counts as due whenever the user is not in a rewarded
     * period.
     */
    private boolean isAdDue() {
        return !isInRewardedMode();
    }

    private boolean isRewardedAdEnabled() {
        return (AppConfig.getInt("enable_rewarded_ads", 0) == 1);
    }

    /**
     * True only when rewarded ads are enabled in AppConfig and reward minutes remain; if
     * RewardManager throws, the remaining minutes stay 0, so the result is false.
     */
    public boolean isInRewardedMode() {
        int rewardedMinutesRemaining = 0;
        try {
            RewardManager rewardManager = RewardManager.getInstance(appHelper.getAppContext());
            rewardedMinutesRemaining = rewardManager.getRewardedMinutesRemaining();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isRewardedAdEnabled() && (rewardedMinutesRemaining > 0)) return true;
        else return false;
    }

    /**
     * The ad type is passed as its enum ordinal, so AdActivity must decode it with the same AdType
     * order. The helper must have a current activity, because the launch starts from it.
     */
    public void showAd(AdNetworkManager.AdType adType, boolean shouldReward) {
        Activity currentActivity = appHelper.getCurrentActivity();
        Intent intent = new Intent(currentActivity, AdActivity.class);
        intent.putExtra("adType", adType.ordinal());
        intent.putExtra("shouldReward", shouldReward);
        currentActivity.startActivity(intent);
    }

    /**
     * Example: 2 ads, sponsored, not in rewarded mode, slider off, show_rewarded_for_interstitial
     * = 1, tryRewardedFirst true and a rewarded ad ready, so a rewarded ad is shown and 2 is
     * stored as remaining. tryRewardedFirst is unboxed here, so it must not be null.
     */
    public void showAdsIfRequired(int numInterstitialsToShow,
                                  Boolean tryRewardedFirst,
                                  Runnable onAdFinishedCallback) {
        // On the skip path the callback runs at once; on the slider path it is neither run nor
        // stored.
        if (numInterstitialsToShow < 1 || !ActAPI.isSponsored() || !isAdDue()) {
           if (onAdFinishedCallback != null) {
                onAdFinishedCallback.run();
                _onAdFinishedCallback = null;
            }
        } else if (UtilMethods.isSliderEnabled()) {
            appHelper.showAdOptionsAndConnect();
        } else {
            _onAdFinishedCallback = onAdFinishedCallback;
            _numInterstitialsToShow = numInterstitialsToShow;
            int showRewardedForInterstitial = AppConfig.getInt("show_rewarded_for_interstitial", 0);
            // If no rewarded ad is ready, this falls back to an interstitial instead of waiting.
            if (tryRewardedFirst && showRewardedForInterstitial == 1 && adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                // if we have a rewarded ad for this placement, show it here
                showAd(AdNetworkManager.AdType.REWARDED, true);
            } else {
                // The toast appears only in debug ad mode, when the rewarded-first attempt was
                // asked for but could not be used.
                if (AppConfig.isInDebugAdMode() &&
                        showRewardedForInterstitial == 1 &&
                        tryRewardedFirst) {
                    // show toast to say that we have not found the rewarded ad and are falling back
                    Toast.makeText(appHelper.getAppContext(), "Rewarded ad not ready", Toast.LENGTH_LONG).show();
                }
                showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            }
        }
    }

    /**
     * Unlike showAdsIfRequired, this skips the sponsorship and config checks and prefers a
     * rewarded ad whenever one is ready. totalAdsToShow is set even when nothing is shown.
     */
    public void startAdChainWithAds(int numInterstitialsToShow, int totalAds, Runnable onAdFinishedCallback) {
        totalAdsToShow = totalAds;
        if (numInterstitialsToShow < 1) {
            if (onAdFinishedCallback != null) {
                onAdFinishedCallback.run();
                _onAdFinishedCallback = null;
            }
        } else {
            _onAdFinishedCallback = onAdFinishedCallback;
            _numInterstitialsToShow = numInterstitialsToShow;
            // if we have a rewarded ad, show it; otherwise fall back to an interstitial
            if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                showAd(AdNetworkManager.AdType.REWARDED, true);
            } else {
                showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            }
        }
    }

    /**
     * Called once per finished ad. Example chain of 3: the first call leaves 2, and the toast
     * shows 3 - (2 - 1) = 2, so "2/3". The next leaves 1 and shows "3/3". The third leaves 0,
     * which prefetches and runs the callback.
     */
    public void processAdResult(final AdNetworkManager.AdType adType, boolean shouldReward) {

        setAdViewedNow();

        _numInterstitialsToShow--;
        if (shouldReward) {
            recordReward();
        }

        if (_numInterstitialsToShow > 0) {
            // Posting defers the next launch until the current call has returned; the Handler
            // binds to the calling thread's looper.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // rewarded ready, so show rewarded ad
                    if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                        if (UtilMethods.isSliderEnabled()) {
                            UtilMethods.showToast(appHelper.getAppContext(), "Starting Ad (" + Integer.toString(totalAdsToShow - (_numInterstitialsToShow - 1)) + "/" + Integer.toString(totalAdsToShow) + ")");
                        }
                        showAd(AdNetworkManager.AdType.REWARDED, true);
                    } else {
                        // show fallback Interstitial ad
                        if (UtilMethods.isSliderEnabled()) {
                            UtilMethods.showToast(appHelper.getAppContext(), "Starting Ad (" + Integer.toString(totalAdsToShow - (_numInterstitialsToShow - 1)) + "/" + Integer.toString(totalAdsToShow) + ")");
                        }
                        showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
                    }
                }
            });
        } else {
            // Prefetch comes before the callback so that the next sequence can find ads already
            // loading.
            preFetchAd();
            if (_onAdFinishedCallback != null) {
                _onAdFinishedCallback.run();
                _onAdFinishedCallback = null;
            }
        }
    }

    /**
     * Every branch that uses a network ad sets the count to 1, so processAdResult ends the
     * sequence after this single ad. When nothing suitable is ready, the in-house ad screen opens
     * instead.
     */
    public void showOneAd() {
        if (!isRewardedAdEnabled()) {
            if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                _numInterstitialsToShow = 1;
                showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            } else {
                resetAndShowInHouseAd();
            }
        } else {
            if (AppConfig.getInt("force_reward_normal_ads", 0) == 1) {
                if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                    _numInterstitialsToShow = 1;
                    showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
                } else {
                    resetAndShowInHouseAd();
                }
            }
            else {
                // check if rewarded ad ready
                if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                    _numInterstitialsToShow = 1;
                    showAd(AdNetworkManager.AdType.REWARDED, true);
                } else {
                    // if not ready, see if fallback is enabled
                    int enableRewardedFallback = AppConfig.getInt("enable_rewarded_fallback", 0);
                    if (enableRewardedFallback == 1) {
                        // if fallback enabled, try an interstitial ad
                        if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                            _numInterstitialsToShow = 1;
                            showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
                        } else {
                            resetAndShowInHouseAd();
                        }
                    } else {
                        // no rewarded ad, fallback disabled, go to default ad activity for in-house
                        resetAndShowInHouseAd();
                    }
                }
            }
        }
    }

    /**
     * Calls AdNetworkManager.init again before the in-house screen opens.
     */
    private void resetAndShowInHouseAd() {
        // start default ad since that is only thing that is ready.
        AdNetworkManager.init(appHelper);
        Intent intent = new Intent(appHelper.getAppContext(), DefaultAdActivity.class);
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appHelper.getAppContext().startActivity(intent);
    }

    /**
     * Preloads only an interstitial, 500 ms after init; rewarded ads are first loaded by
     * preFetchAd.
     */
    private void initAds() {
        Log.e(TAG, "Init ad");
        int delay_ad = 500;

        Runnable adPreloadRunnable = new Runnable() {
            @Override
            public void run() {
                adNetworkManager.loadAd(AdNetworkManager.AdType.INTERSTITIAL);
            }
        };

        adPreloadHandler.postDelayed(adPreloadRunnable, delay_ad);
    }

    private void preFetchAd() {
        Log.d(TAG, "Prefetching ad...");
        adNetworkManager.loadAd(AdNetworkManager.AdType.INTERSTITIAL);
        if (isRewardedAdEnabled()) {
            // Rewarded ads are loaded only when the rewarded config flag is on.
            adNetworkManager.loadAd(AdNetworkManager.AdType.REWARDED);
        }
    }

    /**
     * appHelper.rewardRecorded is in the same try, so it is skipped when RewardManager throws; the
     * exception is only logged.
     */
    public void recordReward() {
        try {
            RewardManager rewardManager = RewardManager.getInstance(appHelper.getAppContext());
            rewardManager.recordReward();
            appHelper.rewardRecorded();
        } catch (Exception e) {
            Log.e(TAG, "Exception while recording the reward:" + e.getLocalizedMessage());
        }
    }

    /**
     * Opens the in-house screen as a chain; DefaultAdActivity reads adsToShow, totalAds and
     * shouldConnect from these extras and starts the chain itself.
     */
    public void startAdChain(int minutesToReward, int adsToShow, int totalAds, int shouldConnect) {
        Intent intent = new Intent(appHelper.getAppContext(), DefaultAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("partOfAdChain", true);
        intent.putExtra("minutesToReward", minutesToReward);
        intent.putExtra("adsToShow", adsToShow);
        intent.putExtra("totalAds", totalAds);
        intent.putExtra("shouldConnect", shouldConnect);
        appHelper.getAppContext().startActivity(intent);
    }

    public int getTotalNumberOfAds() {
        return AdViewManager.totalAdsToShow;
    }

    /**
     * Example: totalAdsToShow 3 with 1 remaining gives 2 watched.
     */
    public int getAdsWatched() {
        return totalAdsToShow - _numInterstitialsToShow;
    }
}
