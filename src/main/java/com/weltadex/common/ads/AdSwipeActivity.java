/*
 * Runs a full-screen screen where each left swipe shows one interstitial ad and counts it toward a
 * target passed in the launching intent. onCreate reads the layout, target and resume state from
 * the intent extras and wires the swipe, close and back handlers. onResume starts three Handler
 * loops: ad-readiness polling, the remaining-time label refresh and a delayed close button.
 * onPause cancels all three. A shared preferences file holds the running count, a flag for
 * connecting afterwards, and the state of a sequence the user leaves early. An in-house HTML ad is
 * also loaded into a WebView, chosen from numbered pages.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltadex.common.NoResizeActivity;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.eyalbira.loadingdots.LoadingDots;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import spencerstudios.com.ezdialoglib.EZDialog;
import spencerstudios.com.ezdialoglib.EZDialogListener;

public class AdSwipeActivity extends NoResizeActivity {

    /**
     * Used by setAdsWatched once the count has passed the target, so only the count is shown, e.g.
     * "7 Ads Watched".
     */
    private static final String adsWatchedExtraFormat = "%d Ads Watched";
    /**
     * Normal progress label; 3 watched of 5 gives "3/5 Ads Watched".
     */
    private static final String adsWatchedFormat = "%d/%d Ads Watched";
    private static final String TAG = "AdSwipeActivity";


    LinearLayout rootView;
    ProgressBar progressBar;
    TextView vpnTimeRemaining;
    TextView adsWatched;
    TextView swipeInstruction;
    /**
     * These counters are static, so every instance of the activity shares them; onCreate resets or
     * restores them from the intent each time. currentProgress stops at total_ads, while
     * ads_watched does not.
     */
    private static int currentProgress;
    RelativeLayout fillerView;
    ImageView swipeIcon;
    LoadingDots loadingDots;
    private static Animation anim;
    WebView webView;
    private static int total_ads;
    private static int ads_watched;
    private static boolean should_connect;
    private static SharedPreferences appSharedPrefs;
    /**
     * Counts failed readiness checks since the last onResume or the last ready ad. At 10 or more,
     * with no reward minutes left, closing shows the apology dialog instead of saving a partial
     * sequence.
     */
    private static int ad_load_count;
    ImageView closeBtn;

    private Handler vpnTimeLeftHandler = new Handler();
    private Handler adCheckHandler = new Handler();
    private Handler closeBtnHandler = new Handler();
    private boolean shouldReturnFlag = false;

    /**
     * Polls every 3 seconds until an interstitial is ready. Each miss asks the ad network manager
     * to load one and bumps ad_load_count, so 10 misses take about 30 seconds. On success the UI
     * change is posted to the main thread and polling stops, because nothing reposts the runnable.
     */
    private Runnable checkForAdRunnable = new Runnable()
    {
        @Override
        public void run() {
            boolean adReady = isAnyAdReady();
            if (adReady)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ad_load_count = 0;
                        adsAreReady();
                    }
                });
            } else {
                // A failing load request is ignored; the next poll asks again.
                try {
                    getAdNetworkManager().loadAd(AdNetworkManager.AdType.INTERSTITIAL);
                } catch (Exception ex) {

                }
                ad_load_count++;

                adCheckHandler.postDelayed(checkForAdRunnable, 3000);
            }
        }
    };

    private Runnable closeButtonShow = new Runnable() {
        @Override
        public void run() {
            closeBtn.setVisibility(View.VISIBLE);
        }
    };

    private Runnable vpnTimeLeftRunnable = new Runnable() {
        @Override
        public void run() {
            // Refreshes the remaining-time label every 3 seconds until onPause. If the reward
            // manager throws, the label shows zero. Minutes are split into hours and minutes, e.g.
            // 135 becomes "02h:15m".
            int totalMinutesRemaining = 0;
            try {
                RewardManager rewardMgr = RewardManager.getInstance(getApplicationContext());
                totalMinutesRemaining = rewardMgr.getRewardedMinutesRemaining();
            } catch (Exception ex) {
                Log.e(TAG, "Exception while getting reward remaining:" + ex.getLocalizedMessage());
            }
            int hoursRemaining = totalMinutesRemaining / 60;
            int minutesRemaining = totalMinutesRemaining - (hoursRemaining * 60);

            String rewardTimeFormat = String.format(Locale.ENGLISH, "%02dh:%02dm Time Remaining", hoursRemaining, minutesRemaining);

            // From 100 hours up the hour field is padded to three digits; 6005 minutes gives 100
            // hours and 5 minutes, "100h:05m".
            if (hoursRemaining > 99) {
                rewardTimeFormat = String.format(Locale.ENGLISH, "%03dh:%02dm Time Remaining", hoursRemaining, minutesRemaining);
            }

            vpnTimeRemaining.setText(rewardTimeFormat);
            vpnTimeLeftHandler.postDelayed(vpnTimeLeftRunnable, 3000);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are dereferenced directly, so the activity must be started with an intent
        // carrying them, including the "layout" id.
        int layoutCode = getIntent().getExtras().getInt("layout");
        setContentView(layoutCode);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
        // Views are found by resource name within the app's package, so the supplied layout must
        // define views with these names.
        String pkgname = getApplicationContext().getPackageName();
        rootView = findViewById(UtilMethods.getResId(getApplicationContext(), "rootview", pkgname));
        vpnTimeRemaining = findViewById(UtilMethods.getResId(getApplicationContext(), "vpn_time_remaining", pkgname));
        adsWatched = findViewById(UtilMethods.getResId(getApplicationContext(), "ads_watched", pkgname));
        swipeInstruction = findViewById(UtilMethods.getResId(getApplicationContext(), "swipe_instruction", pkgname));
        progressBar = findViewById(UtilMethods.getResId(getApplicationContext(), "ads_progress", pkgname));
        fillerView = findViewById(UtilMethods.getResId(getApplicationContext(), "filler_view", pkgname));
        loadingDots = findViewById(UtilMethods.getResId(getApplicationContext(), "loadingDots", pkgname));
        closeBtn = findViewById(UtilMethods.getResId(getApplicationContext(), "close_btn", pkgname));
        swipeIcon = findViewById(UtilMethods.getResId(getApplicationContext(), "swipe_icon", pkgname));
        webView = findViewById(UtilMethods.getResId(getApplicationContext(), "web_view", pkgname));


        anim = AnimationUtils.loadAnimation(getApplicationContext(), UtilMethods.getAnimResource(getApplicationContext(), "right_to_left", pkgname));
        anim.setRepeatMode(Animation.INFINITE);

        Bundle extras = getIntent().getExtras();

        appSharedPrefs = getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);

        total_ads = extras.getInt("ads_to_watch");
        should_connect = extras.getBoolean("should_connect", false);
        boolean isResuming = extras.getBoolean("resuming_sequence", false);
        currentProgress = 0;
        ads_watched = 0;
        // When resuming, both counters restart from the passed-in "ads_watched". Otherwise the
        // reward manager's count is reset, so a fresh sequence starts from zero.
        if (isResuming) {
            int updatedAdsWatched = extras.getInt("ads_watched");
            currentProgress = updatedAdsWatched;
            ads_watched = updatedAdsWatched;
        } else {
            try {
                RewardManager rewardMgr = RewardManager.getInstance(getApplicationContext());
                rewardMgr.resetRewardCount();
            } catch (Exception ex) {
                Log.e(TAG, "exception in creating reward manager instance");
            }
        }

        setAdsWatched();

        // The bar's maximum equals the target, so each counted swipe moves it one step until full.
        progressBar.setMax(total_ads);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(currentProgress);


        // The same swipe handling is attached to the WebView, so swipes over the ad area are
        // caught too.
        rootView.setOnTouchListener(getOnTouchListener());

        webView.setOnTouchListener(getOnTouchListener());

        // Close follows the same rules as back. The connect flag is stored first when requested. A
        // short sequence ends in the apology dialog or in saving the partial sequence. A complete
        // one just finishes.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (should_connect) {
                    appSharedPrefs.edit().putBoolean("connect_after_ad_chain", true).apply();
                }

                if (ads_watched < total_ads) {
                    if (getCurrentMinutesRemaining() == 0 && ad_load_count >= 10) {
                        showAdsFailedDialog();
                    } else {
                        recordIncompleteCycle();
                    }

                } else {
                    finish();
                }
            }
        });

    }

    /**
     * Builds the swipe listener used by both the root view and the WebView. A left swipe counts
     * only if an interstitial is ready at that moment; otherwise it does nothing.
     */
    private OnSwipeTouchListener getOnTouchListener() {
        return new OnSwipeTouchListener(AdSwipeActivity.this) {
            public void onSwipeLeft() {
                super.onSwipeLeft();

                if (isAnyAdReady()) {
                    hideAnimationIcon();
                    ads_watched++;
                    // The running count is saved at once under current_ad_cycle_count; onDestroy
                    // sets it back to 0.
                    appSharedPrefs.edit().putInt("current_ad_cycle_count", ads_watched).apply();
                    getAdViewManager().showOneAd();

                    // Once the target is reached only ads_watched keeps growing, so setAdsWatched
                    // switches to the label without a total.
                    if (currentProgress < total_ads) {
                        currentProgress++;
                    }
                    // Hidden while the ad shows. onResume schedules it again, with no delay now
                    // that ads_watched is above zero.
                    closeBtn.setVisibility(View.INVISIBLE);
                }
            }

            public boolean onTouch(View view, MotionEvent event) {
                return super.onTouch(view, event);
            }

            public void onClick() {
                super.onClick();
            }

        };
    }

    /**
     * Stops the hint animation, detaches its listener and removes the icon from layout with GONE.
     * Does nothing when the layout has no swipe icon.
     */
    private void hideAnimationIcon() {
        if (swipeIcon != null) {
            anim.cancel();
            anim.setAnimationListener(null);
            swipeIcon.clearAnimation();
            swipeIcon.setAnimation(null);
            swipeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the close button is hidden. That covers the first 10 seconds of a
        // fresh sequence and the time after a counted swipe.
        if (closeBtn.getVisibility() == View.INVISIBLE) {
            return;
        }
        if (should_connect) {
            appSharedPrefs.edit().putBoolean("connect_after_ad_chain", true).apply();
        }
        if (ads_watched < total_ads) {
            if (getCurrentMinutesRemaining() == 0 && ad_load_count >= 10) {
                showAdsFailedDialog();
                // Returning keeps the activity open until the dialog's button finishes it.
                return;
            } else {
                recordIncompleteCycle();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the partial sequence under the incomplete_ad_sequence keys: the flag, the watched
     * count, the target and the current time. Each value uses its own edit and apply, and all four
     * are written before the activity finishes.
     */
    private void recordIncompleteCycle() {
        appSharedPrefs.edit().putBoolean("incomplete_ad_sequence", true).apply();
        appSharedPrefs.edit().putInt("incomplete_ad_sequence_watched", ads_watched).apply();
        appSharedPrefs.edit().putInt("incomplete_ad_sequence_total",total_ads).apply();
        appSharedPrefs.edit().putLong("incomplete_cycle_time", UtilMethods.getCurrentTime()).apply();
        finish();
    }

    /**
     * Grants the reward manager's minimum ad-free time, then shows a dialog that cannot be
     * dismissed by touching outside. Its only button finishes the activity. If anything throws,
     * the activity finishes at once.
     */
    private void showAdsFailedDialog() {
        try {
            RewardManager rewardMgr = RewardManager.getInstance(getApplicationContext());
            rewardMgr.setMinimumVPNSecondsRemaining();
            new EZDialog.Builder(this)
                    .setTitle("Trouble Loading Ads?")
                    .setMessage("We apologize if you faced trouble loading ads. To make up for it, we're awarding you with Free Ad-Free time.")
                    .setPositiveBtnText("Okay")
                    .setCancelableOnTouchOutside(false)
                    .OnPositiveClicked(new EZDialogListener() {
                        @Override
                        public void OnClick() {
                            finish();
                        }
                    })
                    .build();
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Resets the reward count and returns the next reward time, or 0 if the reward manager throws.
     */
    private int getMinutesToRewardForNoAds() {
        try {
            RewardManager rewardMgr = RewardManager.getInstance(getApplicationContext());
            rewardMgr.resetRewardCount();
            return rewardMgr.getNextRewardTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Picks the label format by comparing the count with the target: 6 of 5 gives "6 Ads Watched",
     * 4 of 5 gives "4/5 Ads Watched". It also syncs the progress bar.
     */
    private void setAdsWatched() {
        String adsWatchedText = "";

        if (ads_watched > total_ads) {
            adsWatchedText = String.format(Locale.ENGLISH, adsWatchedExtraFormat, ads_watched);
        } else {
            adsWatchedText = String.format(Locale.ENGLISH, adsWatchedFormat, ads_watched, total_ads);
        }

        adsWatched.setText(adsWatchedText);
        progressBar.setProgress(currentProgress);
    }

    /**
     * Any exception from the ad network manager counts as not ready, so polling continues and
     * swipes are ignored.
     */
    private boolean isAnyAdReady() {
        try {
            AdNetworkManager adMgr = getAdNetworkManager();
            return adMgr.isAdReady(AdNetworkManager.AdType.INTERSTITIAL);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Switches the screen from the loading dots to the swipe prompt and starts the hint animation.
     */
    private void adsAreReady() {
        loadingDots.setVisibility(View.GONE);
        swipeInstruction.setVisibility(View.VISIBLE);

        try {
            swipeIcon.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    swipeIcon.setVisibility(View.VISIBLE);
                }

                // Each finished run hides the icon and restarts the same animation 500 ms later,
                // giving a repeating hint with a pause between runs.
                @Override
                public void onAnimationEnd(Animation animation) {
                    swipeIcon.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeIcon.startAnimation(animation);
                        }
                    }, 500);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Returns 0 when the reward manager throws, which the close and back paths treat the same as
     * having no time left.
     */
    private int getCurrentMinutesRemaining() {
        int totalMinutesRemaining = 0;
        try {
            RewardManager rewardMgr = RewardManager.getInstance(getApplicationContext());
            totalMinutesRemaining = rewardMgr.getRewardedMinutesRemaining();
        } catch (Exception ex) {
            Log.e(TAG, "Exception while getting reward remaining:" + ex.getLocalizedMessage());
        }

        return totalMinutesRemaining;
    }

    private static AdViewManager getAdViewManager() {
        return AdViewManager.getInstance();
    }

    private static AdNetworkManager getAdNetworkManager() {
        return AdNetworkManager.getInstance();
    }

    /**
     * Builds the page URL from the configured base, the saved page number and a trailing slash.
     * The counter is saved before loading, so each resume shows the next page even if this load
     * fails. With a configured count of 3, pages go 1, 2, 3, 1.
     */
    private void loadInHouseAd()
    {
        String baseUrl = AppConfig.getString("inhouse_ad_url", "http://content.adhost.example/inhouse/AFV/");
        String content = "";
        int maxAdCount = AppConfig.getInt("inhouse_ad_url_number", 1);
        int nextAd = appSharedPrefs.getInt("nextInhouseAdNumber",1);

        String adUrl = baseUrl + nextAd + "/";


        // Rotate to the next in-house ad, wrapping after the configured count
        nextAd = nextAd + 1;
        if (nextAd > maxAdCount)
        {
            nextAd = 1;
        }
        appSharedPrefs.edit().putInt("nextInhouseAdNumber",nextAd).apply();

        try {
            content = getDefaultAdMarkup(adUrl);

            // If no markup came back for the numbered page, the base URL's markup is tried.
            if (content == null)
            {
                content = getDefaultAdMarkup(baseUrl);
            }


            // Relative links in the markup resolve against the base URL.
            webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", "");
        }catch (Exception ex) {
            // If getting the markup throws, the WebView loads the base URL directly.
            webView.loadUrl(baseUrl);
            return;
        }
    }

    /**
     * Reads the stream line by line and joins the lines without separators, closing the reader
     * once the end is reached.
     */
    private String streamToString(InputStream inputStream) throws IOException {
        StringBuilder theStringBuilder = new StringBuilder();
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = bReader.readLine()) != null) {
            theStringBuilder.append(line);
        }
        bReader.close();
        return theStringBuilder.toString();
    }

    /**
     * Returns cached markup for the URL when there is any; the second argument is passed to ActAPI
     * as is. On a miss it reads the bundled raw resource named default_ad and stores that text in
     * the cache under the same URL.
     */
    private String getDefaultAdMarkup(String baseUrl) throws Exception {
        String markup = "";
        String cachedMarkup = ActAPI.proxyURLCacheGet(baseUrl, 2);
        if (cachedMarkup != null)
        {
            markup = cachedMarkup;
        } else {
            markup = streamToString(getResources().openRawResource(UtilMethods.getRawID(getApplicationContext(), "default_ad", getApplicationContext().getPackageName())));
            ActAPI.proxyURLCachePut(baseUrl, markup);
        }
        return markup;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the failure count and returns the screen to its loading state until
        // polling finds an ad.
        ad_load_count = 0;
        hideAnimationIcon();
        closeBtn.setVisibility(View.INVISIBLE);
        swipeInstruction.setVisibility(View.GONE);
        loadingDots.setVisibility(View.VISIBLE);

        adCheckHandler.post(checkForAdRunnable);
        // Removing any pending refresh first keeps a single time-label loop running.
        vpnTimeLeftHandler.removeCallbacks(vpnTimeLeftRunnable);
        vpnTimeLeftHandler.post(vpnTimeLeftRunnable);



        // The close button appears after 10 seconds on a fresh sequence, and at once once an ad
        // has been watched.
        int delayTime = 10000;

        if (ads_watched > 0) {
            delayTime = 0;
        }

        closeBtnHandler.postDelayed(closeButtonShow, delayTime);
        setAdsWatched();
        loadInHouseAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // All three loops stop while paused; onResume starts them again.
        adCheckHandler.removeCallbacks(checkForAdRunnable);
        vpnTimeLeftHandler.removeCallbacks(vpnTimeLeftRunnable);
        closeBtnHandler.removeCallbacks(closeButtonShow);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Zeroing the saved running count keeps it from outliving this activity.
        appSharedPrefs.edit().putInt("current_ad_cycle_count", 0).apply();
    }
}
