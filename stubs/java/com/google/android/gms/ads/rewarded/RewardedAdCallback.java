/*
 * Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.AdRequest): what a
 * rewarded ad on screen tells its app.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem rewardItem);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
