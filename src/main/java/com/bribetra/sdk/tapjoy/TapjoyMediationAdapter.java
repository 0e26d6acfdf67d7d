/*
 * Entry point the mediation layer uses for Tapjoy: it parses the network config, points Tapjoy at
 * the current activity, and creates interstitial and rewarded ads bound to itself. Those ads reach
 * back into it for the parsed TapjoySdkConfig and for the package-visible initHelper. As a result,
 * all ads from one adapter share a single connection state and a single pending-placement queue.
 * Banner, native and video formats are not offered and return null. Consent goes through one
 * TapjoyGdprHandler kept for the adapter's lifetime.
 */
package com.bribetra.sdk.tapjoy;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.core.exception.InvalidNetworkConfigException;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationNativeAd;
import com.bribetra.sdk.mediation.MediationNetworkConfig;
import com.bribetra.sdk.mediation.banner.MediationBannerAd;
import com.bribetra.sdk.mediation.consent.MediationConsentHandler;
import com.bribetra.sdk.mediation.interstitial.MediationInterstitialAd;
import com.bribetra.sdk.mediation.rewarded.MediationRewardedAd;
import com.bribetra.sdk.mediation.video.MediationVideoAd;
import com.bribetra.sdk.model.UserData;
import com.bribetra.sdk.model.ad.BannerSize;
import com.tapjoy.Tapjoy;

import org.json.JSONObject;

public class TapjoyMediationAdapter implements MediationAdapter {

    private TapjoySdkConfig config = null;
    /**
     * Package-private so that TapjoyInterstitialAd and TapjoyRewardedVideoAd connect and queue
     * placements through this same instance.
     */
    TapjoyInitializationHelper initHelper = new TapjoyInitializationHelper();
    private TapjoyGdprHandler consentHandler = new TapjoyGdprHandler();

    /**
     * Touching the class makes a missing Tapjoy library fail when the adapter is built, rather
     * than at first ad use.
     */
    public TapjoyMediationAdapter() {
        // Forces the Tapjoy class to be loaded.
        Tapjoy.class.getSimpleName();
    }

    @Override
    public String getName() {
        return "Tapjoy";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getVersion(Context context) {
        return Tapjoy.getVersion();
    }

    /**
     * Initialized here means only that the network config parsed; the Tapjoy connection itself is
     * started later, by the first ad's loadAd.
     */
    @Override
    public boolean isInitialized() {
        return this.config != null;
    }

    /**
     * TapjoySdkConfig throws InvalidNetworkConfigException when the SDK key is absent; the
     * assignment is then skipped and config keeps its earlier value. The context is passed on in
     * case it is an Activity.
     */
    @Override
    public void init(Context context, JSONObject config) throws InvalidNetworkConfigException {
        this.config = new TapjoySdkConfig(config);
        this.setActivity(context);
    }

    @Override
    public void setUserData(UserData userData) {

    }

    /**
     * Non-Activity contexts, such as the application context, are ignored, so Tapjoy keeps
     * whatever activity it was last given.
     */
    @Override
    public void setActivity(Context context) {
        if (context instanceof Activity) {
            Tapjoy.setActivity((Activity) context);
        }
    }

    @Override
    public MediationNetworkConfig getConfig() {
        return this.config;
    }

    @Override
    public MediationBannerAd createBanner(
            Context context, BannerSize bannerSize, boolean shouldRespectSafeAreaInsets
    ) {
        return null;
    }

    @Override
    public MediationNativeAd createNativeAd() {
        return null;
    }

    @Override
    public MediationVideoAd createVideoAd(Context context) {
        return null;
    }

    /**
     * The activity is stored on the ad because that ad's loadAd takes the application context from
     * it.
     */
    @Override
    public MediationInterstitialAd createInterstitial(Activity activity) {
        TapjoyInterstitialAd interstitialAd = new TapjoyInterstitialAd(this);
        interstitialAd.setActivity(activity);
        return interstitialAd;
    }

    @Override
    public MediationRewardedAd createRewardedVideo(Activity activity) {
        TapjoyRewardedVideoAd rewardedVideoAd = new TapjoyRewardedVideoAd(this);
        rewardedVideoAd.setActivity(activity);
        return rewardedVideoAd;
    }

    @Override
    public MediationConsentHandler getConsentHandler() {
        return this.consentHandler;
    }

    @Override
    public boolean isBiddingSupported() {
        return false;
    }

}
