/*
 * Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.AdRequest): a rewarded
 * ad. It loads as stubs.ads.BlankAd tells; show() opens a blank ad once per load, and when the
 * user closes it, it has been watched to its end: the reward is earned, then the ad is closed.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import stubs.ads.BlankAd;

public class RewardedAd {

    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        BlankAd.load(adUnitId, new BlankAd.Load() {
            @Override
            public void loaded() {
                loaded = true;
                callback.onRewardedAdLoaded();
            }

            @Override
            public void failed(int errorCode) {
                callback.onRewardedAdFailedToLoad(errorCode);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(BlankAd.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        loaded = false;
        BlankAd.show(activity, new BlankAd.Events() {
            @Override
            public void opened() {
                callback.onRewardedAdOpened();
            }

            @Override
            public void closed() {
                callback.onUserEarnedReward(new RewardItem() {
                });
                callback.onRewardedAdClosed();
            }
        });
    }
}
