/*
 * Defines the callbacks the host app supplies to the ad code: ad-network unit ids and keys, typed
 * preference storage, the context and current activity, and UI hooks for the in-house ad screen
 * and the connection after a chain.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;

public interface IAppHelper {

    Class<?> getMainActivityClass();

    String getResource_admob_interstitial_ad_unit_id();

    String getResource_bribetra_interstitial_ad_unit_id();

    String getResource_ironsource_app_key();

    String getResource_fb_interstitial_ad_unit_id();

    String getResource_appodeal_asset_key();

    String getResource_ogury_asset_key();

    String get_Resource_tapdaq_rewarded_ad_unit_id();

    String getResource_draratix_interstitial_ad_unit_id();

    String getResource_draratix_rewarded_ad_unit_id();

    String getResource_tapdaq_interstitial_video_ad_unit_id();

    String getResource_tapdaq_interstitial_static_ad_unit_id();

    String getResource_tapdaq_application_id();

    String getResource_tapdaq_client_key();

    String getResource_admob_rewarded_ad_unit_id();

    String getResource_mopub_interstitial_ad_unit_id();

    String getResource_mopub_rewarded_ad_unit_id();

    void handleConfigUpdate(final String configStr);

    void showAd(final AdNetworkManager.AdType type, boolean shouldReward);

    void rewardRecorded();

    boolean getAppPreference(String key, boolean defaultValue);

    void saveAppPreference(String key, boolean value);

    void saveAppPreference(String key, int value);

    int getAppPreference(String key, int defaultValue);

    void saveAppPreference(String key, long value);

    /**
     * AdViewManager saves and reads TS_LAST_AD_VIEW and LAST_AD_VIEW_BYTES as longs, so those keys
     * must always use these overloads.
     */
    long getAppPreference(String key, long defaultValue);

    public void hideProgress(Activity currentActivity);

    public void showPremiumTransitionActivity();

    void connectAfterAdChain();

     void showOptionToBuy(Activity currentActivity);

    public void storeIncompleteAdSequence(int totalAds, int adsWatched);

    /**
     * DefaultAdActivity calls setVisibility on the returned button when its chain ends, so a null
     * return leads to its error alerts.
     */
    ImageButton setDefaultAdView(Activity currentActivity, boolean isPartOfAdChain);

    public void showSkipButton(Activity currentActivity);

    public void setAdView(Activity currentActivity);

    String getDefaultAdAppStoreURI();

    public void saveAppPreference(String key, String value);

    String getAppPreference(String key, String defaultValue);

    /**
     * Used to start activities with FLAG_ACTIVITY_NEW_TASK and to obtain RewardManager.
     */
    Context getAppContext();

    /**
     * AdViewManager.showAd launches AdActivity from this, so it must be non-null whenever an ad is
     * shown.
     */
    Activity getCurrentActivity();

    String getAppId();

    void processAdResult(AdNetworkManager.AdType adType, boolean shouldReward);

    /**
     * Called by showAdsIfRequired in place of showing an ad when the slider is enabled; the
     * completion callback is not run on that path.
     */
    void showAdOptionsAndConnect();
}
