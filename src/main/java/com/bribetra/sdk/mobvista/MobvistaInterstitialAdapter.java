/*
 * Wraps the Mobvista interstitial handler behind the mediation InterstitialAdapter contract.
 * setConfig supplies the unit id, and loadAd builds a fresh handler for that id and preloads it.
 * The handler's callbacks set a loaded flag and are forwarded to the load listener and the
 * interstitial listener. isReady needs both a handler and a completed load, and destroy clears
 * both.
 */
package com.bribetra.sdk.mobvista;

import android.app.Activity;

import com.bribetra.sdk.exception.adapter.ConfigException;
import com.bribetra.sdk.exception.adapter.IntegrationException;
import com.bribetra.sdk.exception.adapter.LoadException;
import com.bribetra.sdk.exception.adapter.MissingConfigException;
import com.bribetra.sdk.mediation.AdConfig;
import com.bribetra.sdk.mediation.AdInfoListener;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdListener;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.model.ad.AdFormat;
import com.bribetra.sdk.util.manifest.ManifestChecker;
import com.mobvista.msdk.out.InterstitialListener;
import com.mobvista.msdk.out.MVInterstitialHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MobvistaInterstitialAdapter implements InterstitialAdapter {


    // - Propriete(s) privee(s)

    /**
     * La config du ad request
     */
    private MobvistaAdConfig config = null;

    private MobvistaMediationAdapter adapter = null;

    /**
     * L'activity utilisée pour le chargement
     */
    private Activity activity = null;

    /**
     * Created again by each loadAd. It is null before the first load and after destroy.
     */
    private MVInterstitialHandler handler;

    /**
     * Set to true by onInterstitialLoadSuccess. loadAd and destroy set it back to false.
     */
    private boolean loaded = false;
    private MediationLoadListener loadListener = null;
    private InterstitialAdListener listener = null;


    // - Callback(s)

    private final InterstitialListener interstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialLoadSuccess() {
            // The flag is set before the listener is called, so isReady is already true inside
            // onAdLoaded.
            MobvistaInterstitialAdapter.this.loaded = true;
            if (MobvistaInterstitialAdapter.this.loadListener != null) {
                MobvistaInterstitialAdapter.this.loadListener.onAdLoaded();
            }
        }

        @Override
        public void onInterstitialLoadFail(String message) {
            // The error type is always UNKNOWN, and the SDK's message becomes the error text.
            MediationError error = new MediationError(
                    MobvistaInterstitialAdapter.this,
                    MediationError.Type.UNKNOWN,
                    message
            );
            if (MobvistaInterstitialAdapter.this.loadListener != null) {
                MobvistaInterstitialAdapter.this.loadListener.onAdLoadFailed(error);
            }
        }

        @Override
        public void onInterstitialShowSuccess() {
            if (MobvistaInterstitialAdapter.this.listener != null) {
                MobvistaInterstitialAdapter.this.listener.onAdShown();
            }
        }

        @Override
        public void onInterstitialShowFail(String err) {
            // A show failure goes to the interstitial listener as an ad error, not to the load
            // listener.
            MediationError error = new MediationError(
                    MobvistaInterstitialAdapter.this,
                    MediationError.Type.UNKNOWN,
                    err
            );
            if (MobvistaInterstitialAdapter.this.listener != null) {
                MobvistaInterstitialAdapter.this.listener.onAdError(MobvistaInterstitialAdapter.this, error);
            }
        }

        @Override
        public void onInterstitialAdClick() {
            if (MobvistaInterstitialAdapter.this.listener != null) {
                MobvistaInterstitialAdapter.this.listener.onAdClicked(MobvistaInterstitialAdapter.this);
            }
        }

        @Override
        public void onInterstitialClosed() {
            if (MobvistaInterstitialAdapter.this.listener != null) {
                MobvistaInterstitialAdapter.this.listener.onAdClosed(MobvistaInterstitialAdapter.this);
            }
        }
    };


    // - Constructeur(s)

    public MobvistaInterstitialAdapter(MobvistaMediationAdapter adapter) {
        this.adapter = adapter;
    }


    // -

    @Override
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void checkIntegration() throws IntegrationException {
        // The network name labels the check. The activity is passed in, so setActivity must run
        // first.
        ManifestChecker checker = new ManifestChecker(
                this.getMediationAdapter().getNetworkName(),// le nom
                this.activity
        );

        Map<String, String> attributes = new HashMap<String, String>();
        // The interstitial activity must be declared with portrait orientation, along with the two
        // network permissions below.
        attributes.put("android:screenOrientation", "portrait");
        checker.checkActivity("com.mobvista.msdk.interstitial.view.MVInterstitialActivity", attributes);
        checker.checkPermission("android.permission.INTERNET");
        checker.checkPermission("android.permission.ACCESS_NETWORK_STATE");
        // verify is called last, after every expectation has been registered.
        checker.verify();
    }

    @Override
    public final void setConfig(JSONObject config) throws ConfigException {
        if (config == null) {
            throw new MissingConfigException(this.getMediationAdapter().getNetworkName());
        }

        this.config = new MobvistaAdConfig(config);
    }

    @Override
    public final AdConfig getConfig() {
        return this.config;
    }

    @Override
    public final void loadAd() throws LoadException {
        Map<String, Object> properties = new HashMap<String, Object>();
        // The only request property is the unit id from setConfig, so setConfig must run before
        // loadAd.
        properties.put("unit_id", this.config.unitId);

        // The handler is built on the application context rather than on the activity itself; the
        // new one is not ready until its own load succeeds.
        this.loaded = false;
        this.handler = new MVInterstitialHandler(this.activity.getApplicationContext(), properties);
        this.handler.setInterstitialListener(this.interstitialListener);

        // preload only fetches the ad; show displays it later.
        this.handler.preload();
    }

    @Override
    public final void show() {
        // Requires a prior loadAd, because the handler is created there.
        this.handler.show();
    }

    @Override
    public final boolean isReady() {
        return this.handler != null && this.loaded;
    }

    @Override
    public final void destroy() {
        this.handler = null;
        this.loaded = false;
    }

    @Override
    public final void setLoadListener(MediationLoadListener listener) {
        this.loadListener = listener;
    }

    @Override
    public final void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setAdInfoListener(AdInfoListener callback) {
        // do nothing ..
    }

    @Override
    public final MediationAdapter getMediationAdapter() {
        return this.adapter;
    }

    @Override
    public boolean supports(AdFormat format) {
        // Returns false for every format.
        return false; // not supported
    }

}
