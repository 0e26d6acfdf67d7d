/*
 * Acts as the network-level entry point for IronSource. configure parses the app settings and
 * builds one EventHub wired to the shared RewardedVideoDispatcher. The factory methods hand out
 * interstitial and rewarded instance adapters that keep a back reference to read both. Banner,
 * native and extension requests return null, so only those two formats are produced. Consent
 * changes go through a single ConsentHandler kept for the adapter's life.
 */
package com.bribetra.sdk.ironsource;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.exception.mediation.InvalidConfigurationException;
import com.bribetra.sdk.mediation.AdapterExtension;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.NetworkConfiguration;
import com.bribetra.sdk.mediation.banner.BannerAdapter;
import com.bribetra.sdk.mediation.consent.ConsentSupport;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.model.SdkConfiguration;
import com.bribetra.sdk.model.ad.AdRequest;
import com.ironsource.mediationsdk.IronSource;

import org.json.JSONObject;

public class IronSourceMediationAdapter implements MediationAdapter {

    @Override
    public String getNetworkName() {
        return "IronSource";
    }

    /**
     * Stays null until configure runs; instance adapters dereference it in load, so configure must
     * come first.
     */
    EventHub eventHub = null;
    private AdapterSettings settings = null;
    private ConsentHandler consentHandler = new ConsentHandler();
    /**
     * One dispatcher per network adapter, shared by every rewarded adapter it creates; each of
     * those registers its own listener on it.
     */
    RewardedVideoDispatcher videoDispatcher = new RewardedVideoDispatcher();

    public IronSourceMediationAdapter() {
        // Touches the IronSource class so a missing SDK fails here
        IronSource.class.getSimpleName();
    }

    @Override
    public boolean isConfigured() {
        // True only after configure has built settings without throwing.
        return this.settings != null;
    }

    @Override
    public void initialize(Context context) {
        // noop
    }

    @Override
    public void configure(Context context, JSONObject mediationAdapterConfiguration) throws InvalidConfigurationException {
        // If parsing throws, both settings and eventHub keep their previous values, so a first
        // failure leaves the adapter unconfigured.
        this.settings = new AdapterSettings(mediationAdapterConfiguration);
        this.eventHub = new EventHub(this.settings, this.videoDispatcher);
    }

    @Override
    public NetworkConfiguration getConfiguration() {
        return this.settings;
    }

    @Override
    public AdapterExtension getExtension() {
        return null; // n/a
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public BannerAdapter createBannerAdapter(Context context, AdRequest request, boolean async) {
        return null; // n/a
    }

    @Override
    public InterstitialAdapter createInterstitialAdapter(Activity activity) {
        // The activity is set before returning because load passes it to eventHub.initialize.
        InterstitialMediationAdapter result = new InterstitialMediationAdapter(this);
        result.setActivity(activity);
        return result;
    }

    @Override
    public RewardedAdapter createRewardedAdapter(Activity activity) {
        RewardedMediationAdapter result = new RewardedMediationAdapter(this);
        result.setActivity(activity);
        return result;
    }

    @Override
    public ConsentSupport getConsentSupport() {
        return this.consentHandler;
    }

    @Override
    public String getSdkVersion(Context context) {
        return "6.7.10";
    }

    @Override
    public void setSdkConfiguration(SdkConfiguration sdkConfiguration) {
        // noop
    }

    @Override
    public NativeAdapter createNativeAdapter(Context context) {
        return null;
    }

    @Override
    public boolean isBeta() {
        return false;
    }
}
