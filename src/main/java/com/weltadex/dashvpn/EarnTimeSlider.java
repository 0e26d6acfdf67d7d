/*
 * Offers three ways to earn VPN time by watching ads, each pairing a minutes value with an ad
 * count from UtilMethods.getSliderValues, and hands the chosen count to AdSwipeActivity. onCreate
 * fills the labels and checks the "fv_settings" preferences for an unfinished ad sequence. When
 * reward minutes remain, it marks the matching row as resumable in the static resumingAdSequence
 * field. The click handlers pass that state to reportAndStartSlider, which reports the choice,
 * updates the preference flags, clears the shared state, starts the ad screen and finishes this
 * one. A banner ad is loaded last, depending on the configured vendor.
 */
package com.weltadex.dashvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.NoResizeActivity;
import com.weltadex.common.ads.AdSwipeActivity;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EarnTimeSlider extends NoResizeActivity {
    /**
     * -1 means nothing is being resumed; 0, 1 or 2 names the resumable row of sliderValues. Being
     * static, it outlives this activity instance; onCreate clears it before looking for a resume.
     */
    static int resumingAdSequence = -1;
    /**
     * 1 switches the wording to "Connect for" and the analytics prefix to "Connect"; it is passed
     * onward as a boolean.
     */
    int shouldConnectAfterAds = 0;
    TextView labelMinTime, labelMinAds, labelMidTime, labelMidAds, labelMaxTime, labelMaxAds;
    private AdView admobAdView;
    private static SharedPreferences appSharedPrefs;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_earn_time_slider);

        getSupportActionBar().setTitle("Select Desired VPN Time");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appSharedPrefs = getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);

        admobAdView = (AdView) findViewById(R.id.adView);

        labelMinTime = (TextView) findViewById(R.id.labelMinTime);
        labelMinAds = (TextView) findViewById(R.id.labelMinAds);
        labelMidTime = (TextView) findViewById(R.id.labelMidTime);
        labelMidAds = (TextView) findViewById(R.id.labelMidAds);
        labelMaxTime = (TextView) findViewById(R.id.labelMaxTime);
        labelMaxAds = (TextView) findViewById(R.id.labelMaxAds);

        final String timeLabel;
        // A missing extra yields 0, which gives the "Earn" wording.
        shouldConnectAfterAds = getIntent().getIntExtra("should_connect", 0);
        if (shouldConnectAfterAds == 1) {
            timeLabel = "Connect for xx";
        } else {
            timeLabel = "Earn xx VPN Time";
        }

        // Each row is {minutes, ads}. Rows 0, 1 and 2 feed the min, mid and max labels, so at
        // least three rows are required.
        final int[][] sliderValues = UtilMethods.getSliderValues();

        final String adsLabel = "Watch xx Ads";
        // For example, a row with 4 ads turns "Watch xx Ads" into "Watch 4 Ads".
        labelMinAds.setText(adsLabel.replace("xx", String.valueOf(sliderValues[0][1])));
        labelMidAds.setText(adsLabel.replace("xx", String.valueOf(sliderValues[1][1])));
        labelMaxAds.setText(adsLabel.replace("xx", String.valueOf(sliderValues[2][1])));

        labelMinTime.setText(timeLabel.replace("xx", UtilMethods.convertMinutesToTime(sliderValues[0][0])));
        labelMidTime.setText(timeLabel.replace("xx", UtilMethods.convertMinutesToTime(sliderValues[1][0])));
        labelMaxTime.setText(timeLabel.replace("xx", UtilMethods.convertMinutesToTime(sliderValues[2][0])));

        // Read outside the flag check because the click handlers below capture it to compute how
        // many ads are left.
        final int adsWatched = appSharedPrefs.getInt("incomplete_ad_sequence_watched", 0);
        resumingAdSequence = -1;
        if (appSharedPrefs.getBoolean("incomplete_ad_sequence", false)) {
            try {
                // Any exception in this block is swallowed and leaves every row unmarked; zero
                // remaining minutes also means no resume is offered.
                int rewardedMinutesRemaining = RewardManager.getInstance(DashVPNActivity.getInstance()).getRewardedMinutesRemaining();
                if (rewardedMinutesRemaining != 0) {
                    // Defaults to 4 when nothing is stored. The first row whose ad count equals
                    // this total becomes the resume row, and its label shows progress: 1 watched
                    // of 4 formats with 2 and 4.
                    int totalAdsCount = appSharedPrefs.getInt("incomplete_ad_sequence_total", 4);
                    if (sliderValues[0][1] == totalAdsCount) {
                        resumingAdSequence = 0;
                        labelMinTime.setText(String.format(getString(R.string.slider_incomplete), adsWatched + 1, totalAdsCount));
                    } else if (sliderValues[1][1] == totalAdsCount) {
                        resumingAdSequence = 1;
                        labelMidTime.setText(String.format(getString(R.string.slider_incomplete), adsWatched + 1, totalAdsCount));
                    } else if (sliderValues[2][1] == totalAdsCount) {
                        resumingAdSequence = 2;
                        labelMaxTime.setText(String.format(getString(R.string.slider_incomplete), adsWatched + 1, totalAdsCount));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        labelMinTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a resumed row, ads is total minus watched, e.g. 4 - 1 = 3 left; the total 4
                // is still passed as totalAds.
                if (resumingAdSequence == 0) {
                    reportAndStartSlider(sliderValues[0][0], sliderValues[0][1] - adsWatched, sliderValues[0][1]);
                } else {
                    reportAndStartSlider(sliderValues[0][0], sliderValues[0][1], sliderValues[0][1]);
                }
            }
        });

        labelMidTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resumingAdSequence == 1) {
                    reportAndStartSlider(sliderValues[1][0], sliderValues[1][1] - adsWatched, sliderValues[1][1]);
                } else {
                    reportAndStartSlider(sliderValues[1][0], sliderValues[1][1], sliderValues[1][1]);
                }
            }
        });

        labelMaxTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resumingAdSequence == 2) {
                    reportAndStartSlider(sliderValues[2][0], sliderValues[2][1] - adsWatched, sliderValues[2][1]);
                } else {
                    reportAndStartSlider(sliderValues[2][0], sliderValues[2][1], sliderValues[2][1]);
                }
            }
        });

        loadBannerAds();
    }

    private void reportSliderOption(int minutes, int ads) {
        // Earn mode with 30 minutes and 4 ads gives "CO_Earn_Minutes_30_Ads_4"; when resuming, the
        // ad count is the remaining count, not the total.
        String eventLabel = String.format("CO_%1$s_Minutes_%2$d_Ads_%3$d", (shouldConnectAfterAds == 0 ? "Earn" : "Connect"), minutes, ads);
        ActAnalytics.reportEvent(eventLabel);
    }

    private void reportAndStartSlider(int minutes, int ads, int totalAds) {
        reportSliderOption(minutes, ads);

        // Only a resume sets "started" to true. A fresh pick, where ads equals totalAds, resets it
        // to false.
        if(resumingAdSequence != -1) { // resuming
            appSharedPrefs.edit().putBoolean("incomplete_ad_sequence_started", true).apply();
        } else if(ads == totalAds) { // fresh
            appSharedPrefs.edit().putBoolean("incomplete_ad_sequence_started", false).apply();
        }

        // Cleared in every case, so the resume offer is not shown again until the flag is set
        // elsewhere.
        appSharedPrefs.edit().putBoolean("incomplete_ad_sequence", false).apply();

        boolean resuming = resumingAdSequence != -1;

        Intent i = new Intent(this, AdSwipeActivity.class);
        i.putExtra("layout", R.layout.activity_ad_swipe);
        i.putExtra("ads_to_watch", totalAds);
        i.putExtra("resuming_sequence", resuming);
        // Equals 0 for a fresh sequence and the number already watched when resuming.
        i.putExtra("ads_watched", totalAds - ads);
        i.putExtra("should_connect", shouldConnectAfterAds != 0);
        // Cleared before leaving so the next instance starts with no resume row unless its
        // onCreate finds a match again.
        resumingAdSequence = -1;
        shouldConnectAfterAds = 0;
        startActivity(i);
        finish();
    }

    public void goPremiumInstead(View v) {
        // This screen is not finished, so Back returns here from the purchase screen.
        Intent i = new Intent(this, InAppPurchaseActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadBannerAds() {
        // A missing or empty vendor falls back to admob. "bribetra" hides the banner, and any
        // other value leaves the view as laid out with no ad requested.
        String adProvider = AppConfig.getString("primary_banner_ads_vendor", "");
        if (adProvider.equalsIgnoreCase("")) {
            adProvider = "admob";
        }

        if (adProvider.equalsIgnoreCase("admob")) {
            admobAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            admobAdView.loadAd(adRequest);
            // Each listener callback only reports an analytics event; closing and leaving the app
            // are ignored.
            admobAdView.setAdListener(new AdListener(){

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdLoaded() {
                    ActAnalytics.reportEvent("admob_banner_ad_loaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    ActAnalytics.reportEvent("admob_banner_ad_failed");
                }

                @Override
                public void onAdOpened() {
                    ActAnalytics.reportEvent("admob_banner_ad_clicked");
                }

            });
        } else if (adProvider.equalsIgnoreCase("bribetra")) {
            admobAdView.setVisibility(View.GONE);
        }
    }
}
