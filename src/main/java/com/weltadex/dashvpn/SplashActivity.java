/*
 * Shows the splash layout for three seconds, then moves to either the privacy intro or the main
 * screen, chosen by a launch counter kept in the fv_settings preferences.
 */
package com.weltadex.dashvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.weltadex.analytics.ActAnalytics;

public class SplashActivity extends AppCompatActivity {

    Intent nextIntent;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
        int count = sharedPrefs.getInt("loadCount", 0);
        // every 10th launch, show privacy screen again
        if (count % 10 == 0) {
            if (count == 0) {
                ActAnalytics.reportEvent("First_Launch");
            }
            nextIntent = new Intent(getApplicationContext(), IntroPrivacyActivity.class);
        }
        else {
            nextIntent = new Intent(getApplicationContext(), DashVPNActivity.class);
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The counter is stored before the delay, so a launch that exits during the splash still
        // counts.
        editor.putInt("loadCount", ++count).apply();
        // The no-argument Handler is bound to the calling main thread, so the delayed Runnable
        // touches views there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;    // the user left the splash screen
                findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                startActivity(nextIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }, 3000L);
    }
}
