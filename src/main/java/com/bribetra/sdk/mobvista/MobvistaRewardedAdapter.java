/*
 * Wraps the Mobvista reward video handler behind the RewardedAdapter contract. setConfig supplies
 * the unit id and the reward id. loadAd creates a handler from the activity and unit id and starts
 * loading, and show plays the video. Handler callbacks become load results for the load listener
 * and display events for the rewarded listener. Readiness is asked of the handler itself rather
 * than tracked here.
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
import com.bribetra.sdk.mediation.rewarded.RewardedAdListener;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.model.ad.AdFormat;
import com.bribetra.sdk.util.manifest.ManifestChecker;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.RewardVideoListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MobvistaRewardedAdapter implements RewardedAdapter {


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
     * Created by each loadAd. It is null before the first load and after destroy.
     */
    private MVRewardVideoHandler handler;

    private MediationLoadListener loadListener = null;
    private RewardedAdListener eventListener = null;


    // - Callback(s)

    private final RewardVideoListener rewardVideoListener = new RewardVideoListener() {
        // The unit id passed back is not compared with the configured one.
        @Override
        public void onVideoLoadSuccess(String unitId) {
            if (MobvistaRewardedAdapter.this.loadListener != null) {
                MobvistaRewardedAdapter.this.loadListener.onAdLoaded();
            }
        }

        @Override
        public void onVideoLoadFail(String message) {
            MediationError error = new MediationError(
                    MobvistaRewardedAdapter.this,
                    MediationError.Type.UNKNOWN,
                    message
            );
            if (MobvistaRewardedAdapter.this.loadListener != null) {
                MobvistaRewardedAdapter.this.loadListener.onAdLoadFailed(error);
            }
        }

        @Override
        public void onShowFail(String err) {
            // A show failure goes to the rewarded listener as an UNKNOWN ad error carrying the
            // SDK's message.
            MediationError error = new MediationError(
                    MobvistaRewardedAdapter.this,
                    MediationError.Type.UNKNOWN,
                    err
            );
            if (MobvistaRewardedAdapter.this.eventListener != null) {
                MobvistaRewardedAdapter.this.eventListener.onAdError(MobvistaRewardedAdapter.this, error);
            }
        }

        @Override
        public void onAdShow() {
            if (MobvistaRewardedAdapter.this.eventListener != null) {
                MobvistaRewardedAdapter.this.eventListener.onAdShown();
            }
        }

        @Override
        public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
            if (MobvistaRewardedAdapter.this.eventListener != null) {
                // Only a video watched to the end earns the reward, reported before the close.
                if (isCompleteView) {
                    MobvistaRewardedAdapter.this.eventListener.onRewarded();
                }
                MobvistaRewardedAdapter.this.eventListener.onAdClosed(MobvistaRewardedAdapter.this);
            }
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            if (MobvistaRewardedAdapter.this.eventListener != null) {
                MobvistaRewardedAdapter.this.eventListener.onAdClicked(MobvistaRewardedAdapter.this);
            }
        }
    };


    // - Constructeur(s)

    public MobvistaRewardedAdapter(MobvistaMediationAdapter adapter) {
        this.adapter = adapter;
    }


    // -

    @Override
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void checkIntegration() throws IntegrationException {
        // The activity is passed to the checker, so setActivity must run first.
        ManifestChecker checker = new ManifestChecker(
                this.getMediationAdapter().getNetworkName(),// le nom
                this.activity
        );

        Map<String, String> attributes = new HashMap<String, String>();
        // The reward video activity must declare these config changes and the full-screen theme,
        // along with the two network permissions below.
        attributes.put("android:configChanges", "orientation|keyboardHidden|screenSize");
        attributes.put("android:theme", "@android:style/Theme.NoTitleBar.Fullscreen");
        checker.checkActivity("com.mobvista.msdk.reward.player.MVRewardVideoActivity", attributes);
        checker.checkPermission("android.permission.INTERNET");
        checker.checkPermission("android.permission.ACCESS_NETWORK_STATE");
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
        // Uses the activity itself and the unit id from setConfig, so setActivity and setConfig
        // must both run before this.
        this.handler = new MVRewardVideoHandler(this.activity, this.config.unitId);
        this.handler.setRewardVideoListener(this.rewardVideoListener);

        this.handler.load();
    }

    @Override
    public final void show() {
        // Requires a prior loadAd. The configured reward id is passed with an empty second
        // argument.
        this.handler.show(this.config.rewardId, "");
    }

    @Override
    public final boolean isReady() {
        // False before loadAd and after destroy. Otherwise the handler's own readiness decides.
        return this.handler != null && this.handler.isReady();
    }

    @Override
    public final void destroy() {
        // Dropping the reference is enough to make isReady return false.
        this.handler = null;
    }

    @Override
    public final void setLoadListener(MediationLoadListener listener) {
        this.loadListener = listener;
    }

    @Override
    public final void setRewardedAdListener(RewardedAdListener listener) {
        this.eventListener = listener;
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
