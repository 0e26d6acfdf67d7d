/*
 * Stand-in for Google's InstanceID (play-services-iid is not served, and there is no push server
 * here). A token is made at random once per sender and scope for this install and kept in the
 * app's SharedPreferences, so the same token comes back on every call.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS = "instance_id_tokens";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
            throw new IOException("No sender id");
        String key = authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
