/*
 * Serves a real-time-bidding rewarded ad, built from a JSON config, inside the SDK's own
 * full-screen activity. Calls are expected in this order: setConfig, then loadAd, then show once
 * isReady is true, and destroy last. setConfig creates the RTBAd and takes its creative's loader,
 * and every later step dereferences both. Loading runs on a new background thread, and loader
 * callbacks go to the AdInfoListener and to the RTBLoadHandler built in the constructor. Display
 * events come back through a listener installed on BribeTraActivity and are forwarded to the
 * RewardedAdListener.
 */
package com.bribetra.sdk.mediation.rtb;

import android.app.Activity;
import android.content.Intent;

import com.bribetra.sdk.BribeTraActivity;
import com.bribetra.sdk.exception.adapter.ConfigException;
import com.bribetra.sdk.exception.adapter.IntegrationException;
import com.bribetra.sdk.exception.adapter.LoadException;
import com.bribetra.sdk.exception.adapter.MissingConfigException;
import com.bribetra.sdk.manager.rtb.loader.RTBAdLoader;
import com.bribetra.sdk.mediation.AdConfig;
import com.bribetra.sdk.mediation.AdInfoListener;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.rewarded.RewardedAdListener;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.model.ad.AdFormat;
import com.bribetra.sdk.model.ad.AdType;
import com.bribetra.sdk.model.rtb.RTBAd;
import com.bribetra.sdk.util.ErrorReportingHelper;
import com.bribetra.sdk.util.Logger;
import com.bribetra.sdk.util.intent.AdActivityIntentBuilder;

import org.json.JSONObject;

/**
 * Implémentation d'un {@link RewardedAdapter} pour RTB Rewarded
 */
public final class RTBRewardedMediationAdapter implements RewardedAdapter {

    // - Propriete(s) privee(s)
    /**
     * L'adapteur auquel appartient notre instance
     */
    private RTBMediationAdapter adapter = null;

    /**
     * L'activity utilisée pour l'affichage
     */
    private Activity activity = null;

    /**
     * le {@link RTBAd} contenu dans notre instance.
     */
    private RTBAd rtbAd = null;

    /**
     * le {@link RTBAdLoader} associe a notre instance
     */
    private RTBAdLoader loader = null;

    /**
     * La reference vers le {@link RTBAdManager}
     */
    private RTBAdManager rtbManager = RTBAdManager.getInstance();

    /**
     * Notre callback
     */
    private RTBLoadHandler loadHandler = null;

    /**
     * L'{@link AdInfoListener} qui s'abonne a notre instance
     */
    private AdInfoListener listener = null;

    /**
     * L'{@link RewardedAdListener} qui s'abonne a notre instance
     */
    private RewardedAdListener eventListener = null;


    // - Listener(s)
    private final RTBAdLoader.Listener loaderListener = new RTBAdLoader.Listener() {

        // Sends the ad info of the rtbAd given to setConfig. Nothing is sent when no
        // AdInfoListener is set.
        @Override
        public final void onInitialized() {
            if (RTBRewardedMediationAdapter.this.listener != null) {
                RTBRewardedMediationAdapter.this.listener.onAdInfo(RTBRewardedMediationAdapter.this, RTBRewardedMediationAdapter.this.rtbAd.getAdInfo());
            }
        }

        // Load results go to the load handler, so a listener passed to setLoadListener is reached
        // only through that handler.
        @Override
        public final void onLoaded() {
            RTBRewardedMediationAdapter.this.loadHandler.onLoaded();
        }

        @Override
        public final void onLoadFailed(Exception e) {
            RTBRewardedMediationAdapter.this.loadHandler.onLoadFailed(e);
        }

    };

    /**
     * Installed through the class-level BribeTraActivity.setEventListener in show, before the
     * activity starts. Every callback is dropped when no RewardedAdListener is set.
     */
    private BribeTraActivity.EventListener activityListener = new BribeTraActivity.EventListener() {
        @Override
        public void onError() {
            if (RTBRewardedMediationAdapter.this.eventListener != null) {
                RTBRewardedMediationAdapter.this.eventListener.onAdError(RTBRewardedMediationAdapter.this, new MediationError(RTBRewardedMediationAdapter.this, MediationError.Type.UNKNOWN));
            }
        }

        @Override
        public void onAdClicked() {
            if (RTBRewardedMediationAdapter.this.eventListener != null) {
                RTBRewardedMediationAdapter.this.eventListener.onAdClicked(RTBRewardedMediationAdapter.this);
            }
        }

        // Every hide counts as rewarded: onRewarded is always sent before onAdClosed, with no
        // other condition checked.
        @Override
        public void onAdHidden() {
            if (RTBRewardedMediationAdapter.this.eventListener != null) {
                RTBRewardedMediationAdapter.this.eventListener.onRewarded();
                RTBRewardedMediationAdapter.this.eventListener.onAdClosed(RTBRewardedMediationAdapter.this);
            }
        }
    };


    // - Constructeur(s)

    public RTBRewardedMediationAdapter(RTBMediationAdapter adapter) {
        this.adapter = adapter;
        // The handler gets a back reference to this adapter and later holds the
        // MediationLoadListener given to setLoadListener.
        this.loadHandler = new RTBLoadHandler(this);
    }


    // -

    @Override
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void checkIntegration() throws IntegrationException {
        // The activity is passed to the checker as it is, so setActivity must run first.
        new RTBIntegrationChecker(this, this.activity).check();
    }

    @Override
    public final void setConfig(JSONObject adConfigJSON) throws ConfigException {
        // A null config is rejected before any field changes, so an earlier rtbAd and loader stay
        // in place.
        if (adConfigJSON == null) {
            throw new MissingConfigException(this.getMediationAdapter().getNetworkName());
        }

        this.rtbAd = new RTBAd(adConfigJSON);
        // loadAd, isReady and destroy all use the loader chosen here from the parsed creative.
        this.loader = this.rtbAd.getCreative().loader;
    }

    @Override
    public final AdConfig getConfig() {
        return this.rtbAd;
    }

    @Override
    public final void loadAd() throws LoadException {
        // The ad is registered with the shared manager before loading, and destroy reverses this
        // with unregister.
        this.rtbManager.register(this.rtbAd);

        // The listener is attached on the calling thread before the load thread starts, so it is
        // in place for every callback the load triggers.
        this.loader.setListener(this.loaderListener);

        try {
            // loadAd returns at once, and the result arrives later through loaderListener.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RTBRewardedMediationAdapter.this.loader.load(RTBRewardedMediationAdapter.this.rtbAd);
                    } catch (Throwable t) {
                        ErrorReportingHelper.report("RTBRewardedMediationAdapter.loadAd", RTBRewardedMediationAdapter.this.rtbAd, t);
                        Logger.error("RTBRewardedMediationAdapter.loadAd", t);
                    }
                }
            }).start();
        } catch (InternalError ee) {
            // ignoré
        }
    }

    @Override
    public final boolean isReady() {
        // The loader decides readiness for this particular rtbAd.
        return this.loader.isLoaded(this.rtbAd);
    }

    @Override
    public final void show() {
        // The listener is set before startActivity, so the first events from the new activity
        // already reach this adapter.
        BribeTraActivity.setEventListener(this.activityListener);

        AdActivityIntentBuilder intentBuilder = new AdActivityIntentBuilder(this.activity);
        intentBuilder.ad = this.rtbAd;
        intentBuilder.adType = AdType.REWARDED;

        Intent intent = intentBuilder.build();

        this.activity.startActivity(intent);

        // onAdShown is sent as soon as startActivity returns, not when the activity appears on
        // screen.
        if (this.eventListener != null) {
            this.eventListener.onAdShown();
        }
    }

    @Override
    public final void destroy() {
        // The null check covers destroy called before setConfig. Detaching stops late loader
        // callbacks from reaching this adapter.
        if (this.loader != null) {
            this.loader.setListener((RTBAdLoader.Listener) null);
        }
        this.loader = null;
        // The ad is unregistered before the manager's cleanUp runs.
        this.rtbManager.unregister(this.rtbAd);
        this.rtbManager.cleanUp();
    }

    @Override
    public final void setLoadListener(MediationLoadListener listener) {
        this.loadHandler.loadListener = listener;
    }

    @Override
    public final void setAdInfoListener(AdInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setRewardedAdListener(final RewardedAdListener listener) {
        this.eventListener = listener;
    }

    @Override
    public final MediationAdapter getMediationAdapter() {
        return this.adapter;
    }

    @Override
    public final boolean supports(AdFormat format) {
        // Claims every AdFormat.
        return true;
    }
}
