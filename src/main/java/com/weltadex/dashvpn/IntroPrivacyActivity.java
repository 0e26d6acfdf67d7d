/*
 * Shows the privacy intro screen and, when launchMainScreen is triggered, moves to the main VPN
 * screen.
 */
package com.weltadex.dashvpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.NoResizeActivity;

public class IntroPrivacyActivity extends NoResizeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_privacy);
    }

    /**
     * Reports the event, opens DashVPNActivity and finishes so that Back does not return to this
     * intro.
     */
    public void launchMainScreen(View v) {
        ActAnalytics.reportEvent("PrivacyScr_LetsGo");

        Intent i = new Intent(getApplicationContext(), DashVPNActivity.class);
        startActivity(i);
        finish();
    }
}
