/*
 * Shared state and setup for IronSource instance adapters: the back reference to the network
 * adapter, the activity, the parsed InstanceSettings and an ErrorHelper that holds the load
 * callback. configure must run before load, show or isReady in subclasses, since they read
 * settings.instanceId. checkIntegration declares the manifest entries the SDK needs and lets the
 * ManifestChecker verify them.
 */
package com.bribetra.sdk.ironsource;

import android.app.Activity;

import com.bribetra.sdk.exception.mediation.InvalidInstanceConfigurationException;
import com.bribetra.sdk.exception.mediation.InvalidManifestException;
import com.bribetra.sdk.exception.mediation.MissingInstanceConfigurationException;
import com.bribetra.sdk.mediation.AdEventListener;
import com.bribetra.sdk.mediation.InstanceAdapter;
import com.bribetra.sdk.mediation.InstanceConfiguration;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.model.ad.AdFormat;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseMediationAdapter implements InstanceAdapter {

    protected IronSourceMediationAdapter adapter;

    protected Activity activity = null;
    protected InstanceSettings settings = null;
    /**
     * Created with this adapter and reused for every load; setLoadCallback stores the callback on
     * it, and subclasses report load results through it.
     */
    protected ErrorHelper errorHelper = new ErrorHelper(this);

    public BaseMediationAdapter(IronSourceMediationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void checkIntegration() throws InvalidManifestException {
        // Uses the activity as context, so setActivity must have been called first.
        ManifestWriter writer = new ManifestWriter(this, this.activity);

        // Requirements are only collected here; check at the end evaluates them all and can throw
        // InvalidManifestException.
        writer.checker.requirePermission("android.permission.INTERNET");
        writer.checker.requirePermission("android.permission.ACCESS_NETWORK_STATE");

        HashMap<String, String> controllerAttributes = new HashMap<>(2);
        controllerAttributes.put("android:configChanges", "orientation|screenSize");
        controllerAttributes.put("android:android:hardwareAccelerated", "true");
        // Each activity is required with its own attribute map; the two translucent ones also need
        // a theme entry.
        writer.checker.requireActivity("com.ironsource.sdk.controller.ControllerActivity", controllerAttributes);

        HashMap<String, String> interstitialAttributes = new HashMap<>(3);
        interstitialAttributes.put("android:configChanges", "orientation|screenSize");
        interstitialAttributes.put("android:android:hardwareAccelerated", "true");
        interstitialAttributes.put("android:theme", "@android:style/Theme.Translucent");
        writer.checker.requireActivity("com.ironsource.sdk.controller.InterstitialActivity", interstitialAttributes);

        HashMap<String, String> openUrlAttributes = new HashMap<>(3);
        openUrlAttributes.put("android:configChanges", "orientation|screenSize");
        openUrlAttributes.put("android:android:hardwareAccelerated", "true");
        openUrlAttributes.put("android:theme", "@android:style/Theme.Translucent");
        writer.checker.requireActivity("com.ironsource.sdk.controller.OpenUrlActivity", openUrlAttributes);

        writer.checker.check();
    }

    @Override
    public void configure(JSONObject instanceConfiguration) throws InvalidInstanceConfigurationException {
        // A missing configuration is reported with the network name rather than passed to
        // InstanceSettings.
        if (instanceConfiguration == null) {
            throw new MissingInstanceConfigurationException(this.getMediationAdapter().getNetworkName());
        }
        this.settings = new InstanceSettings(instanceConfiguration);
    }

    @Override
    public InstanceConfiguration getInstanceConfiguration() {
        return this.settings;
    }

    @Override
    public void setLoadCallback(MediationLoadListener callback) {
        this.errorHelper.loadCallback = callback;
    }

    @Override
    public MediationAdapter getMediationAdapter() {
        return this.adapter;
    }

    /**
     * The SDK reports events with the instance id they belong to; an adapter acts only on its own,
     * matched ignoring case, and a null id never matches.
     */
    protected boolean isOwnInstance(String instanceId) {
        return (instanceId != null) && instanceId.equalsIgnoreCase(this.settings.instanceId);
    }

    /**
     * Ad events are not forwarded; the listener is ignored.
     */
    @Override
    public void setAdEventListener(AdEventListener listener) {
    }

    /**
     * No format is claimed as supported, whatever is passed.
     */
    @Override
    public boolean supportsFormat(AdFormat format) {
        return false;
    }
}
