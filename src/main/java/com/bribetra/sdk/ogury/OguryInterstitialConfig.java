/*
 * Parses Ogury's interstitial configuration, reading the optional ad unit id from field "aui".
 * When the field is absent, adUnitId stays null and loadAd uses the default interstitial. A
 * JSONException while reading it becomes InterstitialConfigException.
 */
package com.bribetra.sdk.ogury;

import com.bribetra.sdk.exception.mediation.InterstitialConfigException;
import com.bribetra.sdk.mediation.MediationInterstitialConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class OguryInterstitialConfig extends MediationInterstitialConfig {

    public OguryInterstitialConfig(JSONObject jsonObject) throws InterstitialConfigException {
        super(jsonObject);

        try {
            if (jsonObject.has("aui")) {
                this.adUnitId = jsonObject.getString("aui");
            }
        } catch (JSONException e) {
            throw new InterstitialConfigException(this.getName(), e);
        }
    }

    /**
     * This initializer runs right after super(), before the constructor body, so it does not
     * overwrite the parsed value.
     */
    public String adUnitId = null;

    @Override
    public String getName() {
        return "Ogury";
    }
}
