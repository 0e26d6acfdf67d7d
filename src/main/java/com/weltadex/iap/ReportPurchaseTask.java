/*
 * Reports one purchase to the control-plane server as a Volley GET with the receipt details in the
 * query and a Basic authorization header. doInBackground only queues the request, and Volley
 * delivers the response to the listeners. A status of "ok" resets the attempt counter, sends an
 * Adjust revenue event and refreshes the license. A status of "invalid" resets the counter and
 * resets the license to sponsored. Any other status, or a network error, schedules a retry with a
 * delay that grows linearly, up to MAX_RETRY_ATTEMPTS.
 */
package com.weltadex.iap;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPurchaseTask extends AsyncTask {

    private static final String TAG = "ReportPurchase";
    RequestQueue queue;
    String URL;
    /**
     * The context is held weakly. Every use calls get(), which returns null once the context is
     * collected.
     */
    WeakReference<Context> mContext;
    /**
     * Static, so one counter is shared by every instance of the task.
     */
    private static int reportPurchaseAttempt = 0;
    private static final long REPORT_PURCHASE_INTERVAL_SEC = 10;
    private static final int MAX_RETRY_ATTEMPTS = 5;
    String receipt, productId, uuid, packageName, currency, price;

    public ReportPurchaseTask(Context context, String receipt, String product, String currency, String price, String uuid, String packageName) {
        this.receipt = receipt;
        productId    = product;
        this.packageName = packageName;
        this.currency = currency;
        this.price = price;
        this.uuid = uuid;
        mContext = new WeakReference<>(context);
        // The URL is built once and reused by every retry, with each value concatenated as is.
        URL = ActAPI.actGetControlPlane() + "/api/device/purchase?id=" + uuid +
                "&receipt=" + receipt + "&productId=" +
                product + "&packageName=" + packageName;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The queue is created here, before doInBackground runs, and later retries add to it.
        queue = Volley.newRequestQueue(mContext.get());
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Returns as soon as the request is queued. The result arrives later on the listeners.
        reportPurchase();
        return null;
    }






    private void reportPurchase() {
        Log.d(TAG, "Attempt " + reportPurchaseAttempt);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // The status comparison ignores case, so "OK" and "ok" both count as
                            // success.
                            if (result.getString("status").equalsIgnoreCase("ok")) {
                                reportPurchaseAttempt = 0;


                                Log.d(TAG, "Successfully recorded the purchase on server.");
                                try {
                                    // The event token is found by resource name. Any exception,
                                    // including an unparsable price, is swallowed, so
                                    // updateLicenseNow still runs.
                                    String adjust_corrupt_event_token = mContext.get().getString(UtilMethods.getStringId(mContext.get(),"AdjustEventToken_SKPaymentTransactionStatePurchasedPaid",mContext.get().getPackageName()));
                                    if (adjust_corrupt_event_token != null){
                                        AdjustEvent event = new AdjustEvent(mContext.get().getString(UtilMethods.getStringId(mContext.get(),"AdjustEventToken_SKPaymentTransactionStatePurchasedPaid",mContext.get().getPackageName())));
                                        // For example, a price of "4.99" with currency "USD" is
                                        // recorded as revenue 4.99 USD.
                                        event.setRevenue(Double.parseDouble(price), currency);
                                        Adjust.trackEvent(event);
                                    }
                                }catch (Exception e){

                                }

                                ActAPI.updateLicenseNow();


                            } else if (result.getString("status").equalsIgnoreCase("invalid")) {
                                reportPurchaseAttempt = 0;
                                Log.d(TAG, "Invalid receipt found on server.");
                                // An invalid status is not retried.
                                ActLicense.resetLicenseToSpon();

                            }
                            else {
                                Log.e(TAG, "Failed to record the purchase on server. Result:" + result);
                                retryReportPurchase();
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON is logged and not retried.
                            Log.e(TAG, "Exception while trying parse purchase response from sever:" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while trying to report the purchase to server: " + error);
                retryReportPurchase();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The user name is read when the request is sent, not when the task was created.
                String credentials = String.format("%s:%s", ActAPI.getUserName(), "pass");
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                headers.put("ProxyURLCache", "NoCheck");
                return headers;
            }
        };

        queue.add(stringRequest);

    }

    private void retryReportPurchase() {
        // The counter is incremented before scheduling, so the delays are 10, 20, 30, 40 and 50
        // seconds. After that no retry runs, and because the counter is static it stays at 5 until
        // an "ok" or "invalid" response resets it.
        if (reportPurchaseAttempt < MAX_RETRY_ATTEMPTS) {
            reportPurchaseAttempt++;
            // Each retry uses a new Timer, and reportPurchase runs on that timer's thread.
            Timer timer = new Timer();
            // back off linearly with each attempt
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reportPurchase();
                }
            }, REPORT_PURCHASE_INTERVAL_SEC * 1000 * reportPurchaseAttempt);
        }
    }








}
