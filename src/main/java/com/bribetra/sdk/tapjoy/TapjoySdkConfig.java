/*
 * Parses the Tapjoy network config. The SDK key is read from key "k", and a missing key becomes
 * InvalidNetworkConfigException named for this network. Any instance that is constructed therefore
 * holds an SDK key.
 */
package com.bribetra.sdk.tapjoy;

import com.bribetra.sdk.core.exception.InvalidNetworkConfigException;
import com.bribetra.sdk.mediation.MediationNetworkConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class TapjoySdkConfig extends MediationNetworkConfig {

    public String sdkKey = null;

    public TapjoySdkConfig(JSONObject json) throws InvalidNetworkConfigException {
        // The base class parses the JSON first, so its checks run before the key lookup.
        super(json);
        try {
            this.sdkKey = json.getString("k");
        } catch (JSONException e) {
            throw new InvalidNetworkConfigException(this.getName(), e);
        }
    }

    @Override
    public String getName() {
        return "Tapjoy";
    }

}
