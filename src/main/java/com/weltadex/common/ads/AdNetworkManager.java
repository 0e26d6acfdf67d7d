/*
 * Wraps the Mobile Ads interstitial and rewarded ad objects behind one process-wide instance. init
 * stores the helper and creates a fresh instance that starts loading one ad of each type. Screens
 * register Runnables per ad type, and listeners built in loadAd and showAd look them up by the
 * type's ordinal when each ad event fires. When an ad closes, or a rewarded ad fails to show, the
 * next ad of that type is loaded before the closed callback runs. showAd does nothing unless
 * isAdReady reports a loaded ad and the helper gives a current activity.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * The app's front for the ad network: loads and shows interstitial and rewarded ads with the ad
 * unit ids the app helper gives, and hands the ad's events to the callbacks the ad screens set.
 */
public class AdNetworkManager {

    public enum AdType {
        INTERSTITIAL,
        REWARDED
    }

    private static final String TAG = "AdNetworkManager";
    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static AdNetworkManager instance;
    private static IAppHelper appHelper;
    private static AdType lastAdType = AdType.INTERSTITIAL;

    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    /**
     * Each array has one slot per AdType, indexed by ordinal; registering again replaces the
     * earlier Runnable.
     */
    private final Runnable[] loadedCallbacks = new Runnable[AdType.values().length];
    private final Runnable[] openedCallbacks = new Runnable[AdType.values().length];
    private final Runnable[] clickedCallbacks = new Runnable[AdType.values().length];
    private final Runnable[] closedCallbacks = new Runnable[AdType.values().length];
    private Runnable rewardCompletedCallback;

    private AdNetworkManager() {
    }

    /**
     * Starts a new manager for the helper, which loads an ad of each type; ads already loaded by
     * an earlier one are dropped.
     */
    public static void init(IAppHelper helper) {
        // The helper is set before any load, because loadAd reads the context and ad unit ids from
        // it.
        appHelper = helper;
        instance = new AdNetworkManager();
        instance.loadAd(AdType.INTERSTITIAL);
        instance.loadAd(AdType.REWARDED);
    }

    public static AdNetworkManager getInstance() {
        return instance;
    }

    public static IAppHelper getAppHelper() {
        return appHelper;
    }

    public static void setLastAdType(AdType adType) {
        lastAdType = adType;
    }

    /**
     * Checks the field as it is now; after a close, loadAd has already put an unloaded object
     * there, so this reports false until that load ends.
     */
    public boolean isAdReady(AdType adType) {
        if (adType == AdType.REWARDED) {
            return rewardedAd != null && rewardedAd.isLoaded();
        }
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Each call replaces the ad object of that type, so a previously loaded but unshown ad is
     * dropped.
     */
    public void loadAd(final AdType adType) {
        try {
            Context context = appHelper.getAppContext();
            if (adType == AdType.REWARDED) {
                rewardedAd = new RewardedAd(context, appHelper.getResource_admob_rewarded_ad_unit_id());
                rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdLoaded() {
                        // The slot is read when the event fires, so a callback registered after
                        // loadAd still runs.
                        run(loadedCallbacks[adType.ordinal()]);
                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode) {
                        // Only logs; the ad stays not ready until loadAd is called again.
                        Log.e(TAG, "Rewarded ad failed to load: " + errorCode);
                    }
                });
            } else {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(appHelper.getResource_admob_interstitial_ad_unit_id());
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        run(loadedCallbacks[adType.ordinal()]);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.e(TAG, "Interstitial ad failed to load: " + errorCode);
                    }

                    @Override
                    public void onAdOpened() {
                        run(openedCallbacks[adType.ordinal()]);
                    }

                    @Override
                    public void onAdClicked() {
                        run(clickedCallbacks[adType.ordinal()]);
                    }

                    @Override
                    public void onAdClosed() {
                        // Reloading comes first, so the closed callback already sees a new load in
                        // progress.
                        loadAd(adType);
                        run(closedCallbacks[adType.ordinal()]);
                    }
                });
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load ad: " + e.getMessage());
        }
    }

    /**
     * Shows a loaded ad of the type; with none loaded nothing shows, and the ad screen offers its
     * skip button.
     */
    public void showAd(final AdType adType, boolean shouldReward) {
        // Recorded even when nothing can be shown.
        lastAdType = adType;
        Activity activity = appHelper.getCurrentActivity();
        if (!isAdReady(adType) || activity == null) {
            Log.d(TAG, "No " + adType + " ad ready to show");
            return;
        }
        if (adType == AdType.REWARDED) {
            rewardedAd.show(activity, new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    run(openedCallbacks[adType.ordinal()]);
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    run(rewardCompletedCallback);
                }

                @Override
                public void onRewardedAdClosed() {
                    loadAd(adType);
                    run(closedCallbacks[adType.ordinal()]);
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // A rewarded ad that cannot show is handled like a close: reload, then the
                    // closed callback.
                    loadAd(adType);
                    run(closedCallbacks[adType.ordinal()]);
                }
            });
        } else {
            // Interstitial events arrive through the listener that loadAd attached to this object.
            interstitialAd.show();
        }
    }

    public void onAdLoaded(AdType adType, Runnable callback) {
        loadedCallbacks[adType.ordinal()] = callback;
    }

    public void onAdOpened(AdType adType, Runnable callback) {
        openedCallbacks[adType.ordinal()] = callback;
    }

    public void onAdClicked(AdType adType, Runnable callback) {
        clickedCallbacks[adType.ordinal()] = callback;
    }

    public void onAdClosed(AdType adType, Runnable callback) {
        closedCallbacks[adType.ordinal()] = callback;
    }

    public void onRewardCompleted(Runnable callback) {
        rewardCompletedCallback = callback;
    }

    public void onPauseCB(Context context) {
    }

    public void onResumeCB(Context context) {
    }

    /**
     * Absent callbacks are skipped, so any event may fire before a screen registers.
     */
    private static void run(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
