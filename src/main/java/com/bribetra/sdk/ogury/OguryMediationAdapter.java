/*
 * Plugs Ogury into the SDK's mediation, offering interstitial and opt-in video adapters but no
 * rewarded, banner or native ones. init parses the server configuration and prepares an
 * SdkInitializer. Its task starts whichever Ogury entry point is present: Presage if that class
 * loads, otherwise PresageSdk. initialize runs that task only after init has created it, and
 * isConfigured becomes true once init has parsed the configuration.
 */
package com.bribetra.sdk.ogury;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.exception.mediation.ServerConfigException;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationServerConfig;
import com.bribetra.sdk.mediation.SdkInitializer;
import com.bribetra.sdk.mediation.banner.BannerAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.mediation.optinvideo.OptinVideoAdapter;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.model.AdOptions;
import com.bribetra.sdk.model.ad.AdUnit;
import com.bribetra.sdk.util.AppInfo;

import io.presage.Presage;
import io.presage.common.PresageSdk;

import org.json.JSONObject;

public class OguryMediationAdapter implements MediationAdapter {

    /**
     * Set by init; it stays null if parsing throws, so isConfigured stays false.
     */
    private OguryServerConfig config = null;
    private SdkInitializer sdkInitializer;

    public OguryMediationAdapter() {
        // to make sure the class is accessible
        PresageSdk.class.getSimpleName();
    }

    @Override
    public boolean isConfigured() {
        return this.config != null;
    }

    @Override
    public void init(final Context context, JSONObject config) throws ServerConfigException {
        // Throws ServerConfigException when the key field is missing, before the initializer is
        // created.
        this.config = new OguryServerConfig(config);
        this.sdkInitializer = new SdkInitializer(new Runnable() {
            @Override
            public void run() {
                // Presage is tried first; if neither class loads, nothing is started. Both calls
                // take the app key from AppInfo.
                if (OguryMediationAdapter.this.presageAvailability.isPresageAvailable()) {
                    Presage.getInstance().start(AppInfo.getAppKey(), context);
                } else if (OguryMediationAdapter.this.presageSdkAvailability.isPresageSdkAvailable()) {
                    PresageSdk.init(context.getApplicationContext(), AppInfo.getAppKey());
                }
            }
        });
    }

    @Override
    public SdkInitializer getSdkInitializer() {
        return this.sdkInitializer;
    }

    @Override
    public void initialize(Context context) {
        // Does nothing when init has not run yet.
        if (this.sdkInitializer != null) {
            this.sdkInitializer.run();
        }
    }

    @Override
    public MediationServerConfig getServerConfig() {
        return this.config;
    }

    @Override
    public String getSdkVersion(Context context) {
        return PresageSdk.getAdsSdkVersion();
    }

    @Override
    public String getName() {
        return "Ogury";
    }

    @Override
    public boolean supportsInterstitial() {
        return true;
    }

    @Override
    public InterstitialAdapter createInterstitialAdapter(Activity activity) {
        // Each call builds a fresh adapter bound to this mediation adapter and the given activity.
        InterstitialAdapter result = new OguryInterstitialAdapter(this);
        result.setActivity(activity);
        return result;
    }

    @Override
    public boolean supportsRewarded() {
        return false;
    }

    @Override
    public RewardedAdapter createRewardedAdapter() {
        return null;
    }

    @Override
    public OptinVideoAdapter createOptinVideoAdapter(Activity activity) {
        OptinVideoAdapter result = new OguryOptinVideoAd(this);
        result.setActivity(activity);
        return result;
    }

    @Override
    public BannerAdapter createBannerAdapter(final Context context) {
        return null;
    }

    @Override
    public NativeAdapter createNativeAdapter(Context context, AdUnit adUnit, boolean runInBackground) {
        return null;
    }

    @Override
    public void setOptions(AdOptions options) {
    }

    /**
     * Instance initializers run before the constructor body, so these checkers exist by the time
     * the init task runs even though they are declared last.
     */
    private PresageAvailability presageAvailability = new PresageAvailability();
    private PresageSdkAvailability presageSdkAvailability = new PresageSdkAvailability();

}
