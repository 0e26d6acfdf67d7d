/*
 * Entry point for the Mobvista network. configure parses the adapter config and wraps SDK startup
 * in a MediationInitializer, initialize runs it, and the create methods build interstitial, native
 * and rewarded adapters tied to this instance. The package-visible sdk field is filled only when
 * the initializer runs, and the privacy handler reads it from there. Banners are not offered.
 */
package com.bribetra.sdk.mobvista;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.exception.adapter.InitializationException;
import com.bribetra.sdk.mediation.AdapterConfig;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationInitializer;
import com.bribetra.sdk.mediation.banner.BannerAdapter;
import com.bribetra.sdk.mediation.consent.ConsentHandler;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.model.UserConsent;
import com.bribetra.sdk.model.ad.BannerSize;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.Map;

import org.json.JSONObject;

public class MobvistaMediationAdapter implements MediationAdapter {


    private MobvistaAdapterConfig config = null;
    private MediationInitializer initializer;
    private MobvistaPrivacyHandler consentHandler = new MobvistaPrivacyHandler(this);

    /**
     * Null until the initializer has run. Consent sent before then is dropped by the privacy
     * handler.
     */
    MobVistaSDK sdk;

    public MobvistaMediationAdapter() {
        // Evaluating the SDK class literal loads the class, so an app built without the SDK fails
        // here, at construction, with NoClassDefFoundError.
        MobVistaSDK.class.getSimpleName();
    }

    @Override
    public boolean isConfigured() {
        // True once configure has stored a parsed config.
        return this.config != null;
    }

    @Override
    public void configure(final Context context, JSONObject config) throws InitializationException {
        this.config = new MobvistaAdapterConfig(config);

        // The runnable reads appId and appKey when it runs, not now, and uses the context captured
        // from configure.
        this.initializer = new MediationInitializer(new Runnable() {
            @Override
            public void run() {
                MobvistaMediationAdapter.this.sdk = MobVistaSDKFactory.getMobVistaSDK();
                Map<String, String> configurationMap = MobvistaMediationAdapter.this.sdk.getMVConfigurationMap(MobvistaMediationAdapter.this.config.appId, MobvistaMediationAdapter.this.config.appKey);

                MobvistaMediationAdapter.this.sdk.init(configurationMap, context); // initialisation
            }
        });
    }

    @Override
    public MediationInitializer getInitializer() {
        return initializer;
    }

    @Override
    public void initialize(Context context) {
        // Does nothing before configure. The context argument is not used, because the runnable
        // keeps the one captured by configure.
        if (this.initializer != null) {
            this.initializer.run();
        }
    }

    @Override
    public String getSdkVersion(Context context) {
        return "8.11.2";
    }

    @Override
    public AdapterConfig getAdapterConfig() {
        return this.config;
    }

    /**
     * Left empty; consent is passed on by MobvistaPrivacyHandler instead.
     */
    @Override
    public void setUserConsent(UserConsent consent) {
    }

    @Override
    public InterstitialAdapter createInterstitialAdapter(Activity activity) {
        // Each call returns a new adapter that already has its activity, so it can load without a
        // separate setActivity call.
        MobvistaInterstitialAdapter mediationAdapter = new MobvistaInterstitialAdapter(this);
        mediationAdapter.setActivity(activity);
        return mediationAdapter;
    }

    @Override
    public NativeAdapter createNativeAdapter(Context context) {
        return new MobvistaNativeAdapter(this, context);
    }

    @Override
    public RewardedAdapter createRewardedAdapter(Activity activity) {
        MobvistaRewardedAdapter mediationAdapter = new MobvistaRewardedAdapter(this);
        mediationAdapter.setActivity(activity);
        return mediationAdapter;
    }

    @Override
    public String getNetworkName() {
        return "Mobvista";
    }

    @Override
    public boolean isBidding() {
        return false;
    }

    @Override
    public boolean isThirdParty() {
        return true;
    }

    // qui gere les Privacy Consent
    @Override
    public ConsentHandler getConsentHandler() {
        return this.consentHandler;
    }

    @Override
    public BannerAdapter createBannerAdapter(Context context, BannerSize size, boolean test) {
        // Returns null for every size and test flag.
        return null;
    }


}
