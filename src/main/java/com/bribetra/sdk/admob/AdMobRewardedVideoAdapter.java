/*
 * Drives AdMob's shared rewarded video instance for the SDK's rewarded mediation. setConfig and
 * setActivity must come before load. load gets the instance for the activity, sets the parent
 * adapter's shared rewardedVideoListener on it, registers this adapter's listener with that shared
 * listener, and then requests an ad. Load outcomes go through rewardedListener to the
 * AdLoadListener, and display events go to the RewardedAdCallback. show is meant for after
 * isLoaded, and destroy unregisters this adapter's listener.
 */
package com.bribetra.sdk.admob;

import android.app.Activity;

import com.bribetra.sdk.exceptions.mediation.IntegrationException;
import com.bribetra.sdk.exceptions.mediation.InvalidConfigException;
import com.bribetra.sdk.exceptions.mediation.MediationException;
import com.bribetra.sdk.manager.state.ReadinessState;
import com.bribetra.sdk.mediation.AdLoadListener;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationOptions;
import com.bribetra.sdk.mediation.NetworkConfig;
import com.bribetra.sdk.mediation.rewarded.RewardedAdCallback;
import com.bribetra.sdk.mediation.rewarded.RewardedMediationAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;

/**
 * Vidéo à récompense AdMob
 */
public final class AdMobRewardedVideoAdapter implements RewardedMediationAdapter {
    private AdMobMediationAdapter adapter;
    private Activity activity = null;
    private AdMobAdUnitConfig settings = null;
    /**
     * Null until load runs and null again after destroy; show relies on load having set it.
     */
    private RewardedVideoAd rewardedVideoAd = null;
    private AdRequest adRequest = null;
    /**
     * The same callback class as the native adapter, used here only to report load success or
     * failure.
     */
    private AdMobNativeCallback rewardedListener = new AdMobNativeCallback(this);
    /**
     * Optional. Every display event checks it for null, so events that arrive before setCallback
     * are dropped.
     */
    private RewardedAdCallback rewardedVideoCallback = null;
    /**
     * RewardedVideoAdListener
     */
    private final RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            rewardedListener.onAdLoaded();
        }

        @Override
        public void onRewardedVideoAdOpened() {
            // AdMob's "opened" event is reported as the ad being shown.
            if (rewardedVideoCallback != null) {
                rewardedVideoCallback.onAdShown();
            }
        }

        @Override
        public void onRewardedVideoStarted() {


        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (rewardedVideoCallback != null) {
                rewardedVideoCallback.onAdClosed(
                    AdMobRewardedVideoAdapter.this
                );
            }
        }

        @Override
        public void onRewarded(RewardItem reward) {
            if (rewardedVideoCallback != null) {
                rewardedVideoCallback.onRewarded();
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            // Leaving the application is reported as a click on the ad.
            if (rewardedVideoCallback != null) {
                rewardedVideoCallback.onAdClicked(
                    AdMobRewardedVideoAdapter.this
                );
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int error) {
            rewardedListener.onAdFailedToLoad(error);
        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };

    public AdMobRewardedVideoAdapter(AdMobMediationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void checkIntegration() throws IntegrationException {
        // Validates the activity that setActivity stored, which may still be null if setActivity
        // was not called.
        new AdMobActivityValidator(this, activity).validate();
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setConfig(JSONObject config) throws InvalidConfigException {
        // Unlike the native adapter, there is no null check here; parsing is left to
        // AdMobAdUnitConfig.
        this.settings = new AdMobAdUnitConfig(config);
    }

    @Override
    public NetworkConfig getConfig() {
        return this.settings;
    }

    @Override
    public void load() throws MediationException {
        // The instance is fetched using the stored activity, so setActivity must come before load.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this.activity);
        // The instance reports to the parent adapter's shared listener, which passes events on to
        // each registered adapter listener; destroy removes this adapter's listener from it.
        rewardedVideoAd.setRewardedVideoAdListener(adapter.rewardedVideoListener);
        adapter.rewardedVideoListener.registerListener(rewardedVideoAdListener);

        adRequest = adapter.getRequestFactory().createRequest();
        rewardedVideoAd.loadAd(
            this.settings.adUnitId,
            adRequest
        );
    }

    @Override
    public boolean isLoaded() {
        // False before load, after destroy, or while AdMob is still loading.
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    @Override
    public void show() throws MediationException {
        // Affiche la vidéo de récompense
        this.rewardedVideoAd.show();
    }

    @Override
    public void destroy() {
        // After unregistering, shared events no longer reach this adapter. Only the reference is
        // dropped; the instance itself is not destroyed.
        adapter.rewardedVideoListener.unregisterListener(rewardedVideoAdListener);
        this.rewardedVideoAd = null;
    }

    @Override
    public void setLoadListener(AdLoadListener listener) {
        rewardedListener.listener = listener;
    }

    @Override
    public void setOptions(MediationOptions options) {

    }

    @Override
    public void setCallback(RewardedAdCallback callback) {
        rewardedVideoCallback = callback;
    }

    @Override
    public MediationAdapter getMediationAdapter() {
        return this.adapter;
    }

    @Override
    public boolean isReady(ReadinessState adUnitsReadiness) {
        // Always false.
        return false;
    }
}
