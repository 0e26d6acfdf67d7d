/*
 * Shows the subscription offer screen, with a carousel of four remote banner images and three
 * buttons that buy a weekly, monthly or yearly plan. Each buy button logs an analytics event and
 * then re-registers the user through quickRegister when ActAPI reports no registration, or reports
 * a user name other than the one captured in onCreate. The button then hands a product identifier
 * to the running DashVPNActivity and closes the screen. Registration is a local HTTP call made
 * with Volley, and the purchase does not wait for it.
 */
package com.weltadex.dashvpn;

import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.dash.actclient.ActAPI;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ir.apend.slider.model.Slide;
import ir.apend.slider.ui.Slider;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseActivity extends AppCompatActivity {

    private static final String TAG = "IAPActivity";
    /**
     * Captured in onCreate and compared against ActAPI's current name when a purchase starts. It
     * is static, so every instance of this activity shares it.
     */
    private static String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userName = ActAPI.getUserName();
        ActAnalytics.reportEvent("PurchaseScr");
        // The processing animation starts hidden. Each buy handler shows it and hides it again
        // within the same call.
        findViewById(R.id.iap_anim_processing).setVisibility(View.GONE);

        Slider slider = findViewById(R.id.slider);
        List<Slide> slides = new ArrayList<>();
        slides.add(new Slide(0, "http://assets.example/banners/banner_no_ads.png", getResources().getDimensionPixelSize(R.dimen.slider_image_corner)));
        slides.add(new Slide(1, "http://assets.example/banners/banner_fast_speeds.png", getResources().getDimensionPixelSize(R.dimen.slider_image_corner)));
        slides.add(new Slide(2, "http://assets.example/banners/banner_any_server.png", getResources().getDimensionPixelSize(R.dimen.slider_image_corner)));
        slides.add(new Slide(3, "http://assets.example/banners/banner_priority_support.png", getResources().getDimensionPixelSize(R.dimen.slider_image_corner)));
        // Slide clicks are received but do nothing.
        slider.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        slider.addSlides(slides);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    public void onButtonBuyPlanWeek(View view) {
        Log.d(TAG, "onButtonBuyPlan");
        ActAnalytics.reportEvent("PurchaseScr_BuyWeekly");
        findViewById(R.id.iap_anim_processing).setVisibility(View.VISIBLE);
        // Registration is redone with the name seen when the screen opened, so a name changed
        // since then is replaced by that earlier name.
        if (!ActAPI.isRegistered() ||
                !userName.equalsIgnoreCase(ActAPI.getUserName())) {
            quickRegister(userName);
        }

        // DashVPNActivity.getInstance() must be non-null here, because the purchase is started
        // through the main activity rather than this one.
        DashVPNActivity.getInstance().makePurchase("product_adv.state_subs.days_7.mbytes_0.renew_true.trialdays_7");

        findViewById(R.id.iap_anim_processing).setVisibility(View.GONE);
        finish();
    }

    public void onButtonBuyPlanMonth(View view) {
        Log.d(TAG, "onButtonBuyPlan");
        ActAnalytics.reportEvent("PurchaseScr_BuyMonthly");
        findViewById(R.id.iap_anim_processing).setVisibility(View.VISIBLE);
        if (!ActAPI.isRegistered() ||
                !userName.equalsIgnoreCase(ActAPI.getUserName())) {
            quickRegister(userName);
        }

        DashVPNActivity.getInstance().makePurchase("product_adv.state_subs.days_30.mbytes_0.renew_true.trialdays_7");

        findViewById(R.id.iap_anim_processing).setVisibility(View.GONE);
        finish();
    }

    public void onButtonBuyPlanYear(View view) {
        Log.d(TAG, "onButtonBuyPlan");
        ActAnalytics.reportEvent("PurchaseScr_BuyYearly");
        findViewById(R.id.iap_anim_processing).setVisibility(View.VISIBLE);
        if (!ActAPI.isRegistered() ||
                !userName.equalsIgnoreCase(ActAPI.getUserName())) {
            quickRegister(userName);
        }

        DashVPNActivity.getInstance().makePurchase("product_adv.state_subs.days_365.mbytes_0.renew_true.trialdays_7");

        findViewById(R.id.iap_anim_processing).setVisibility(View.GONE);
        finish();
    }

    /**
     * Stores the user name in ActAPI, then sends a GET to the register endpoint on the local admin
     * port, with the name URL-encoded and iap=recur. The request goes on a new Volley queue and
     * the method returns at once. The response or error is only logged, so callers never learn the
     * outcome.
     */
    public void quickRegister(final String user) {
        ActAPI.setUserName(user);
        String url = "http://localhost:" + ActAPI.getAdminPort() + "/api/register?user=" + Uri.encode(user) + "&iap=recur";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Register response:" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while trying to register user: " + error.getMessage());
            }
        });

        queue.add(stringRequest);
    }
}
