/*
 * Parses Ogury's server configuration, reading the required app key from field "k" after the base
 * constructor has processed the object; a missing key raises ServerConfigException named Ogury.
 */
package com.bribetra.sdk.ogury;

import com.bribetra.sdk.exception.mediation.ServerConfigException;
import com.bribetra.sdk.mediation.MediationServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class OguryServerConfig extends MediationServerConfig {

    public OguryServerConfig(JSONObject jsonObject) throws ServerConfigException {
        super(jsonObject);

        try {
            this.appKey = jsonObject.getString("k");
        } catch (JSONException e) {
            throw new ServerConfigException(this.getName(), e);
        }
    }

    public String appKey;

    @Override
    public String getName() {
        return "Ogury";
    }

}
