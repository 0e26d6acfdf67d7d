package com.weltadex.dashvpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown over the main screen while the licence allows no use of the VPN: it says that a
 * subscription is needed and leads to the buy screen.
 */
public class HardPaywall extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hard_paywall);
    }

    public void onBtnBuyPlan(View v) {
        startActivity(new Intent(this, InAppPurchaseActivity.class));
        finish();
    }
}
