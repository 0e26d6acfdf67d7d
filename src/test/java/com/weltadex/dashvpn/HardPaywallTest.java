/*
 * Checks that a refused licence puts the hard paywall over the main screen and that its plans
 * button leads to the in-app purchase screen. It then walks five licence states to see which keep
 * the VPN connected and which bring the paywall back.
 */
package com.weltadex.dashvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The hard paywall over the main screen while the licence allows no VPN. */
@RunWith(RobolectricTestRunner.class)
public class HardPaywallTest {

    @Test
    public void refusedLicenceOpensPaywallThatLeadsToThePlans() {
        DashVPNActivity main = MainScreen.open().get();
        Intent paywall = shadowOf(main).getNextStartedActivity();
        assertEquals(HardPaywall.class.getName(), paywall.getComponent().getClassName());

        HardPaywall screen = Robolectric.buildActivity(HardPaywall.class, paywall).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The plans button is the third child of the layout's root view. It is reached by
        // position, without an id.
        View plans = ((ViewGroup) content.getChildAt(0)).getChildAt(2);
        plans.performClick();
        assertEquals(InAppPurchaseActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onlyLicenceStatesTwoToSevenKeepTheVpnWithoutPaywall() {
        ActivityController<DashVPNActivity> screen = MainScreen.open();
        DashVPNActivity main = screen.get();
        MainScreen.connect(main);
        // Each call removes one started activity, so the loop empties the queue. The checks below
        // then see only what a licence change opens.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the paywall and the VPN consent, opened before
        }

        for (int state : new int[] {ActLicense.LICENSE_STATE_UNKNOWN, ActLicense.LICENSE_STATE_ERROR,
                ActLicense.LICENSE_STATE_TRIAL, ActLicense.LICENSE_STATE_REPORT_PENDING, ActLicense.LICENSE_STATE_SPONSOR}) {
            ActLicense licence = new ActLicense();
            licence.licenseState = state;
            // An expiry an hour ahead keeps expiry out of the outcome, so only the state decides.
            licence.expiryTimeStamp = System.currentTimeMillis() / 1000 + 3600;
            ActAPI.setLicense(licence);
            // Pausing and resuming lets the main screen act on the new licence.
            screen.pause().resume();

            boolean allowed = state >= 2 && state <= 7;
            assertEquals("state " + state, allowed, ActAPI.isVpnConnected());
            Intent next = shadowOf(main).getNextStartedActivity();
            if (allowed) {
                assertNull("state " + state, next);
            } else {
                assertEquals(HardPaywall.class.getName(), next.getComponent().getClassName());
                // Connects again, so the next state starts from a user who wants the VPN.
                MainScreen.connect(main);
            }
        }
    }
}
