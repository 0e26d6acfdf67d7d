/*
 * Parses one Tapjoy ad config. The placement name is read from key "p", and a missing key becomes
 * InvalidAdConfigException named for this network. Any instance that is constructed therefore
 * holds a placement name for Tapjoy.getPlacement.
 */
package com.bribetra.sdk.tapjoy;

import com.bribetra.sdk.core.exception.InvalidAdConfigException;
import com.bribetra.sdk.mediation.MediationAdConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class TapjoyPlacementConfig extends MediationAdConfig {

    public String placementName = null;

    public TapjoyPlacementConfig(JSONObject json) throws InvalidAdConfigException {
        // The base class parses the JSON first, so its checks run before the name lookup.
        super(json);
        try {
            this.placementName = json.getString("p");
        } catch (JSONException e) {
            throw new InvalidAdConfigException(this.getName(), e);
        }
    }

    @Override
    public String getName() {
        return "Tapjoy";
    }
}
