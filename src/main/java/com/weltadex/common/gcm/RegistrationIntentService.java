/*
 * Fetches the push token for the app's sender ID and compares it with the token kept in the
 * private "gcm_pref" preferences; when it differs, it reports the new token to the controller with
 * a GET request. onHandleIntent runs on the IntentService worker thread, but the Volley reply
 * arrives later through the listeners below. The stored token is written only after the controller
 * answers with status "ok", so a failed or rejected registration keeps the old value and the next
 * run tries again.
 */
package com.weltadex.common.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxyService;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Preferences key holding the last token the controller accepted.
     */
    private static final String GCM_TOKEN = "gcmToken";

    public RegistrationIntentService() {
        super(TAG);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token;
        try {
            // The sender ID is looked up by resource name in the app's own package, so every app
            // using this service must define gcm_defaultSenderId.
            int senderIdResId = getResources().getIdentifier("gcm_defaultSenderId", "string",
                    getApplicationContext().getPackageName());
            String senderId = getResources().getString(senderIdResId);
            token = instanceID.getToken(senderId, "GCM", null);
            Log.d(TAG, "GCM Registration Token received");
            // Get shared prefs, see if token has changed
            final SharedPreferences gcmPrefs = getApplicationContext().getSharedPreferences("gcm_pref", MODE_PRIVATE);
            String currentToken = gcmPrefs.getString(GCM_TOKEN, null);
            // A null stored token means no token has been accepted yet, so the first run always
            // registers.
            if (currentToken != null && currentToken.equals(token)) {
                Log.d(TAG, "Token has not changed, nothing to update.");
            }
            else {
                Log.d(TAG, "Token changed, need to update controller.");
                final RequestQueue queue = Volley.newRequestQueue(this);
                int productCodeId = getResources().getIdentifier("product_short_code", "string",
                        getApplicationContext().getPackageName());
                String productCode = getResources().getString(productCodeId);
                // The device ID sent to the controller is derived from ANDROID_ID and the product
                // code; it is upper-cased for every product code except "ADV".
                String uuid = ActProxyService.getCodecId(Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID), productCode);
                if (!productCode.equals("ADV")) {
                    uuid = uuid.toUpperCase();
                }
                String url = ActAPI.actGetControlPlane() + "/api/devices/register_apn_token?uuid="+ uuid + "&token=" + token;
                // Clears any JVM-wide HTTP proxy settings before the request is queued, so the
                // registration call is not sent through them.
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // Only an "ok" status, compared case-insensitively, stores the token;
                            // a missing status or reason key throws JSONException, which is only
                            // logged.
                            if (jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                                gcmPrefs.edit().putString(GCM_TOKEN, token).apply();
                                Log.d(TAG, "Successfully registered the token with controller");
                            }
                            else {
                                Log.e(TAG, "Failed to register the token with controller: " + jsonResponse.getString("reason"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Exception while parsing apn register response:" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.e(TAG, "Error while trying to register the token with controller: " + error.getMessage());
                    }
                });
                queue.add(stringRequest);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
