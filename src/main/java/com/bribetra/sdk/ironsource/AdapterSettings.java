/*
 * Network-wide settings: the app key read from "k", plus whatever the base class parses from the
 * same JSON.
 */
package com.bribetra.sdk.ironsource;

import com.bribetra.sdk.exception.mediation.InvalidConfigurationException;
import com.bribetra.sdk.mediation.NetworkConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdapterSettings extends NetworkConfiguration {

    public String appKey;

    public AdapterSettings(JSONObject json) throws InvalidConfigurationException {
        super(json);
        try {
            // getString throws when the key is absent, and the error is rethrown as a
            // configuration failure naming the network.
            this.appKey = json.getString("k");
        } catch (JSONException e) {
            throw new InvalidConfigurationException("IronSource", e);
        }
    }

    @Override
    public String getNetworkName() {
        return "IronSource";
    }
}
