/*
 * Per-instance settings read from JSON: the placement passed to show calls and the instance id
 * used for every SDK request.
 */
package com.bribetra.sdk.ironsource;

import com.bribetra.sdk.exception.mediation.InvalidInstanceConfigurationException;
import com.bribetra.sdk.mediation.InstanceConfiguration;

import org.json.JSONObject;

public final class InstanceSettings extends InstanceConfiguration {

    String instanceId;
    String placement;

    InstanceSettings(JSONObject json) throws InvalidInstanceConfigurationException {
        super(json);

        this.placement = json.optString("p");

        // Instances without an "ii" key fall back to id "0".
        this.instanceId = "0";
        if (json.has("ii")) {
            this.instanceId = json.optString("ii");
        }
    }

    @Override
    public String getNetworkName() {
        return "IronSource";
    }
}
