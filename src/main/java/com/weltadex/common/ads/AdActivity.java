/*
 * Hosts one full-screen ad shown through AdNetworkManager. onCreate gets the app helper and the
 * manager and reads the ad type from the intent. It then registers open, close and click callbacks
 * for that type, posts the show request after 500 ms, and checks 3 s later whether to offer a skip
 * button. The callbacks report analytics, hide progress and pass results to the helper.
 * closeActivity cancels pending work on every handler, passes null for each callback kind of both
 * ad types, and finishes. The static thisActivity is shared by the runnables, hideProgress and
 * getInstance, and onDestroy clears it only while it still points to this instance.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.weltadex.analytics.ActAnalytics;

public class AdActivity extends Activity {

    private static final String PREF_BUY_PROMPT_INTERVAL = "BUY_PROMPT_INTERVAL";
    /**
     * Preference key for the last buy-prompt time, stored in whole seconds since the epoch
     * (milliseconds divided by 1000).
     */
    private static final String TS_LAST_BUY_PROMPT = "ts_last_buy_prompt";
    private static final long BUY_PROMPT_SHOW_INTERVAL_SEC = 24 * 60 * 60;
    private static final long MAX_BUY_PROMPT_SHOW_INTERVAL_SEC = 14 * 24 * 60 * 60;
    /**
     * Static reference to the live instance, read by the runnables, hideProgress and getInstance.
     */
    private static AdActivity thisActivity;
    /**
     * Static, so a closeActivity call on any instance cancels show requests posted by every
     * instance.
     */
    private static Handler showAdHandler = new Handler();
    static boolean debug = false;
    private String TAG;
    private AdNetworkManager adNetworkManager = null;
    private IAppHelper appHelper = null;
    /**
     * Seconds since the epoch; -1 until onCreate loads the stored value, which defaults to 0.
     */
    private long utcLastBuyPrompt = -1;
    /**
     * Set true just before the 3 s skip check and cleared by the open callback, so the skip button
     * appears only if no ad opened in that window.
     */
    boolean showSkipButton = false;

    private Handler showSkipButtonHandler = new Handler();
    private Handler showBuyMsgHandler = new Handler();
    /**
     * Shows the helper's buy option, then records the prompt time in seconds both in the field and
     * in preferences.
     */
    private Runnable showBuyMsgRunnable = new Runnable() {
        @Override
        public void run() {

            appHelper.showOptionToBuy(thisActivity);
            setUtcLastBuyPrompt(System.currentTimeMillis() / 1000);
        }
    };
    private Handler rewardedAdFailedToOpenHandler = new Handler();
    /**
     * Fallback for a rewarded ad that did not open: reports a failed result, tells the user,
     * re-runs AdNetworkManager.init with the helper, shows the in-house ad and closes. The open
     * callback cancels it.
     */
    private Runnable rewardedAdFailedToOpenRunnable = new Runnable() {
        @Override
        public void run() {

            appHelper.processAdResult(AdNetworkManager.AdType.REWARDED, false);
            Log.d(TAG, "Rewarded Ad failed to display, request to try again later.");
            Toast.makeText(getApplicationContext(), "Not able to show the rewarded video at this time, please try again later.", Toast.LENGTH_LONG).show();
            AdNetworkManager.init(appHelper);

            showDefaultAd();
            closeActivity();
        }
    };
    private Handler showDefaultAdHandler = new Handler();
    /**
     * Fallback that shows the in-house ad and closes; the open callback removes it once a real ad
     * opens.
     */
    private Runnable showDefaultAdRunnable = new Runnable() {
        @Override
        public void run() {

            showDefaultAd();
            Log.d(TAG, "Showing default ad");
            closeActivity();
        }

    };
    private Handler skipAdViewHandler = new Handler();
    /**
     * Asks over the current activity whether to connect now. YES forecloses with no delay. NO
     * re-posts this same runnable 20 s later, so the question repeats until it is answered yes or
     * the activity closes.
     */
    private Runnable skipAdViewRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                final Activity currentActivity = appHelper.getCurrentActivity();
                // With no activity to anchor the dialog, fall back to foreclosing after 1 s.
                if (currentActivity == null) {
                    Log.e(TAG, "Couldn't find the ad activity, cannot provide option to skip. will foreclose ad.");
                    foreCloseAd(1);
                    return;
                }

                final AlertDialog optionToSkipAdDlg = new AlertDialog.Builder(currentActivity).create();

                optionToSkipAdDlg.setMessage("Would you like to connect VPN now?");
                // Not cancelable, so the back key cannot dismiss the dialog without a choice.
                optionToSkipAdDlg.setCancelable(false);
                optionToSkipAdDlg.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        foreCloseAd(0);
                    }
                });
                optionToSkipAdDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        skipAdViewHandler.postDelayed(skipAdViewRunnable, 20000);
                    }
                });

                try {
                    optionToSkipAdDlg.show();
                } catch (Exception e) {
                    Log.e(TAG, "optionToSkipAdDlg Exception " + e.getMessage() + ", Will foreclose ad.");
                    foreCloseAd(1);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while trying to show option to skip ad, foreclosing the ad." + e.getMessage());
                foreCloseAd(0);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The tag is set first so every log line, including failures below, names the instance by
        // its hash code.
        TAG = "AdActivity@" + this.hashCode();

        super.onCreate(savedInstanceState);
        thisActivity = this;
        // If the helper is unavailable or rejects the view, the activity finishes before any
        // callback is registered.
        try {
            appHelper = AdNetworkManager.getAppHelper();
            appHelper.setAdView(thisActivity);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error showing ads, try again", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        utcLastBuyPrompt = appHelper.getAppPreference(TS_LAST_BUY_PROMPT, 0L);


        this.adNetworkManager = AdNetworkManager.getInstance();
        if (this.adNetworkManager == null) {
            Log.e(TAG, "Something went wrong, AdNetworkManager isn't initialized properly. Closing the ad view operation.");
            finish();
            return;
        }

        Intent intent = getIntent();
        final AdNetworkManager.AdType adType;

        if (intent != null) {
            // The extra holds an AdType ordinal and must be a valid index into values(); a missing
            // extra yields INTERSTITIAL.
            adType = AdNetworkManager.AdType.values()[intent.getIntExtra("adType", AdNetworkManager.AdType.INTERSTITIAL.ordinal())];
        } else {
            adType = AdNetworkManager.AdType.INTERSTITIAL;
        }
        // Only when the intent asks for it is a reward-completed callback registered, and here it
        // only logs.
        if(intent != null && intent.getBooleanExtra("shouldReward", false)){
            adNetworkManager.onRewardCompleted(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Rewarded completed");
                }
            });
        }

        // On close: report the type-specific event, hide progress, report success to the helper
        // and close.
        adNetworkManager.onAdClosed(adType, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Ad closed");
                if (adType == AdNetworkManager.AdType.INTERSTITIAL) {
                    ActAnalytics.reportEvent("Ad_InterstitialClosed");
                } else {
                    ActAnalytics.reportEvent("Ad_RewardedClosed");
                }
                hideProgress();
                appHelper.processAdResult(adType, true);
                closeActivity();
            }
        });

        // On open, clearing showSkipButton stops the pending skip check, and both fallbacks are
        // cancelled.
        adNetworkManager.onAdOpened(adType, new Runnable() {
            @Override
            public void run() {
                showSkipButton = false;
                if (adType == AdNetworkManager.AdType.INTERSTITIAL) {
                    ActAnalytics.reportEvent("Ad_InterstitialDisplayed");
                } else {
                    ActAnalytics.reportEvent("Ad_RewardedDisplayed");
                }
                Log.d(TAG, "Ad opened");
                hideProgress();

                showDefaultAdHandler.removeCallbacksAndMessages(null);
                rewardedAdFailedToOpenHandler.removeCallbacksAndMessages(null);

                // Passes null for its own open callback, unregistering it after the first call.
                adNetworkManager.onAdOpened(adType, null);
            }
        });
        // Reports the click by type, hides progress, then unregisters itself the same way.
        adNetworkManager.onAdClicked(adType, new Runnable() {
            @Override
            public void run() {
                if (adType == AdNetworkManager.AdType.INTERSTITIAL) {
                    ActAnalytics.reportEvent("Ad_InterstitialClicked");
                } else {
                    ActAnalytics.reportEvent("Ad_RewardedClicked");
                }
                Log.d(TAG, "Ad clicked");
                hideProgress();

                adNetworkManager.onAdClicked(adType, null);
            }
        });
        // showBuyIfRequired returns false, so the show request is always posted, 500 ms after
        // creation.
        if (!showBuyIfRequired()) {
            showAdHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adNetworkManager.showAd(adType, true);

                }
            }, 500);
        }

        showSkipButton = true;
        // Offer the skip button unless the ad has opened within 3 seconds
        showSkipButtonHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(showSkipButton){
                    appHelper.showSkipButton(thisActivity);
                }
            }
        }, 3000);
    }

    /**
     * Keeps the field and the stored preference in step, both in seconds.
     */
    private void setUtcLastBuyPrompt(long utcLastBuyPrompt) {
        this.utcLastBuyPrompt = utcLastBuyPrompt;
        appHelper.saveAppPreference(TS_LAST_BUY_PROMPT, utcLastBuyPrompt);
    }

    // The buy prompt is currently never shown before an ad
    private boolean showBuyIfRequired() {
        return false;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG, "onDestroy");
        // A newer instance may already have replaced the static reference, so it is cleared only
        // if it is still this one.
        if (thisActivity == this) thisActivity = null;

        super.onDestroy();
    }

    @Override
    protected void onStop() {

        Log.i(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onPause() {

        Log.i(TAG, "onPause");

        super.onPause();
    }

    @Override
    protected void onRestart() {

        Log.i(TAG, "onRestart");

        super.onRestart();
    }

    @Override
    protected void onStart() {

        Log.i(TAG, "onStart");

        super.onStart();
    }

    /**
     * Called from callbacks, buttons, the back key and foreclosing. Removing every message from
     * all five handlers stops stale fallbacks, dialogs or show requests from running after the
     * activity has finished.
     */
    public void closeActivity() {

        Log.d(TAG, "closeActivity");

        showDefaultAdHandler.removeCallbacksAndMessages(null);
        skipAdViewHandler.removeCallbacksAndMessages(null);
        rewardedAdFailedToOpenHandler.removeCallbacksAndMessages(null);
        showSkipButtonHandler.removeCallbacksAndMessages(null);
        showAdHandler.removeCallbacksAndMessages(null);
        if (adNetworkManager != null) {
            adNetworkManager.onAdLoaded(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdLoaded(AdNetworkManager.AdType.REWARDED, null);
            adNetworkManager.onAdClosed(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdClosed(AdNetworkManager.AdType.REWARDED, null);
            adNetworkManager.onAdClicked(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdClicked(AdNetworkManager.AdType.REWARDED, null);
            adNetworkManager.onAdOpened(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdOpened(AdNetworkManager.AdType.REWARDED, null);
            adNetworkManager.onRewardCompleted(null);

        }
        finish();
    }

    /**
     * Launches the in-house ad screen and reports it; the caller is the one that closes this
     * activity.
     */
    public void showDefaultAd() {
        ActAnalytics.reportEvent("InhouseAdScr");
        Intent intent = new Intent(this, DefaultAdActivity.class);
        startActivity(intent);
    }

    /**
     * Only shows a toast, reports the event and closes; no purchase flow starts here.
     */
    public void onBtnBuyNowClick(View view) {

        Handler h = new Handler();

        h.postDelayed(new Runnable() {
            public void run() {
            }
        }, 100);
        Toast.makeText(this, "Buy Data Now", Toast.LENGTH_SHORT).show();
        ActAnalytics.reportEvent("AdScr_BuyPremium");
        Log.d(TAG, "Received request to buy plan");
        closeActivity();
    }

    public void onBtnCommercialBreakClick(View view) {

        // A local handler, so closeActivity's cleanup does not cancel this post. The interstitial
        // request runs 100 ms after this activity starts finishing.
        Handler h = new Handler();

        h.postDelayed(new Runnable() {

            public void run() {
                appHelper.showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            }
        }, 100);

        Log.d(TAG, "Received request for commercial break");
        closeActivity();
    }

    public void onBtnVideoRewardClick(View view) {
        // Cancels any pending skip dialog before the rewarded request is posted on a local handler
        // that survives closeActivity.
        skipAdViewHandler.removeCallbacksAndMessages(null);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                appHelper.showAd(AdNetworkManager.AdType.REWARDED, true);
            }
        }, 100);

        Log.d(TAG, "Received request for rewarded video");
        closeActivity();
    }

    public void hideProgress() {

        appHelper.hideProgress(thisActivity);
    }

    /**
     * Closes first, then posts on skipAdViewHandler after the cleanup has already run, so this
     * post survives. For example, closeDelay 1 becomes 1000 ms before the main activity is started
     * with CLEAR_TOP.
     */
    private void foreCloseAd(int closeDelay) {
        Log.i(TAG, "ForeClosing Ad in " + closeDelay + " seconds.");
        closeActivity();

        skipAdViewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(getApplicationContext(), appHelper.getMainActivityClass());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            }
        }, closeDelay * 1000);


    }

    @Override
    public void onBackPressed() {
        // Stores the total and watched ad counts from AdViewManager as an incomplete sequence
        // before closing.
        appHelper.storeIncompleteAdSequence(AdViewManager.getInstance().getTotalNumberOfAds(), AdViewManager.getInstance().getAdsWatched());
        closeActivity();
        super.onBackPressed();
    }

    public static Activity getInstance() {
        return thisActivity;
    }

    /**
     * Preloads both ad types, closes this screen, then asks AdViewManager to show an interstitial.
     */
    public void skipAd(View view) {
        AdNetworkManager.getInstance().loadAd(AdNetworkManager.AdType.INTERSTITIAL);
        AdNetworkManager.getInstance().loadAd(AdNetworkManager.AdType.REWARDED);
        closeActivity();
        AdViewManager.getInstance().showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
    }

}
