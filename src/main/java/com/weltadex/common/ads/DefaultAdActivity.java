/*
 * Shows the in-house ad screen and uses it as the host for an ad chain. onCreate asks the helper
 * to build the view, resets the reward count and starts AdViewManager's chain. When the chain
 * ends, it optionally connects, reveals the close button and shows an alert. The close handler
 * either records a reward for viewing the in-house ad or tops up VPN time after a chain, then
 * finishes the activity.
 */
package com.weltadex.common.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;

public class DefaultAdActivity extends AppCompatActivity {

    /**
     * Read from the intent; decides whether closing records a reward or enforces the minimum
     * session time.
     */
    boolean isPartOfAdChain;
    ImageButton closeButton;
    int shouldConnect;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            isPartOfAdChain = getIntent().getBooleanExtra("partOfAdChain",false);
            // The helper builds the layout and returns the close button, which stays for the
            // callbacks below to reveal.
            closeButton = AdNetworkManager.getAppHelper().setDefaultAdView(this, isPartOfAdChain);

            try {
                int adsToShow, totalAds;
                // An intent with no extras makes getExtras() return null, so the chain does not
                // start; the catch below shows the close button and the low-inventory alert.
                adsToShow = getIntent().getExtras().getInt("adsToShow",1);
                totalAds = getIntent().getExtras().getInt("totalAds",1);
                shouldConnect = getIntent().getExtras().getInt("shouldConnect",0);

                // Resets the reward count before any ad of the chain is shown.
                RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext()).resetRewardCount();
                // The callback runs when the chain ends, or at once if adsToShow is below 1.
                // Connecting happens before the close button and alert appear.
                AdViewManager.getInstance().startAdChainWithAds(adsToShow,totalAds,new Runnable() {
                    @Override
                    public void run() {
                        if (shouldConnect == 1)
                            AdNetworkManager.getAppHelper().connectAfterAdChain();
                        closeButton.setVisibility(View.VISIBLE);
                        if (shouldConnect == 1)
                            UtilMethods.showAlert(DefaultAdActivity.this, "Congratulations, you are now connected to the worlds most reliable, secure, and safe VPN network!");
                        else
                            UtilMethods.showAlert(DefaultAdActivity.this, "Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
                    }
                });
            } catch (Exception e) {
                try {
                    closeButton.setVisibility(View.VISIBLE);
                    UtilMethods.showAlert(DefaultAdActivity.this,"Oops, we're running low on Ad-inventory, please try again");
                } catch (Exception ex) {
                    UtilMethods.showAlert(DefaultAdActivity.this,"Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
                }
            }
        } catch (Exception e) {
            UtilMethods.showAlert(DefaultAdActivity.this,"Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
        }
    }

    /**
     * Without a chain, viewing the in-house ad counts as an interstitial reward. After a chain,
     * for example 45 seconds left against the default minimum of 60, the remaining time is raised
     * to the minimum.
     */
    public void closeActivity(View view) {
        if (!isPartOfAdChain) {
            try {
                AdNetworkManager.setLastAdType(AdNetworkManager.AdType.INTERSTITIAL);
                RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext()).recordReward();
            } catch (Exception e) {
                Log.d("DefaultAdAcitivity", "RewardManager threw exception: " + e.getLocalizedMessage());
            }
            // Outside the try, so the helper is notified even when recordReward threw.
            AdNetworkManager.getAppHelper().rewardRecorded();
        } else {
            try {
                // ensure a minimum VPN session length after the ad chain
                if ( RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext()).getRewardedSecondsRemaining()
                    <  (Integer.parseInt(AppConfig.getString("vpn_min_session_seconds","60"))))
                  RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext()).setMinimumVPNSecondsRemaining();
            } catch (Exception e) {
                Log.e("AVV error","logging default vpn time");
            }
        }
        ActAnalytics.reportEvent("InhouseAdScr_Close");
        finish();
    }

    @Override
    protected void onResume() {
        // Logs the current call stack, one line per frame, on each resume.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        for (StackTraceElement element : trace) {
            Log.d("DEFAULTAD", "StackTrace:" + element);}
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.e("DEFAULTAD", "DESTROYED");
        super.onDestroy();
    }
}
