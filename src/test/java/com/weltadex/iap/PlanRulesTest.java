/*
 * Checks what the app derives from a plan's SKU. pendingDays sets the pending licence for a SKU,
 * checks that the state became report-pending, and turns the expiry's distance from now into whole
 * days. The second test checks the plan index and the duration word that the utility methods
 * return for each of the three SKUs.
 */
package com.weltadex.iap;

import static org.junit.Assert.assertEquals;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dashvpn.DashVPNActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a plan's SKU decides: the days of the pending licence, the paywall's plan and its duration. */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {

    private static long pendingDays(String sku) {
        long now = System.currentTimeMillis() / 1000;
        ActLicense.setPendingLicenseState(sku);
        assertEquals(ActLicense.LICENSE_STATE_REPORT_PENDING, ActAPI.getLicenseState());
        // Rounding absorbs the seconds that pass between reading now and setting the state: 7 ×
        // 86400 = 604800 s, less a second or so, still rounds to 7.
        return Math.round((ActLicense.getExpiryTime() - now) / 86400.0);
    }

    @Test
    public void pendingLicenceLastsThePlansDays() {
        assertEquals(7, pendingDays(DashVPNActivity.SKU_WEEKLY));
        assertEquals(30, pendingDays(DashVPNActivity.SKU_MONTHLY));
        assertEquals(365, pendingDays(DashVPNActivity.SKU_ANNUAL));
        // A SKU that names 90 days and 7 trial days still gets a 3-day pending licence, so its
        // days come from neither of those fields.
        assertEquals(3, pendingDays("product_adv.state_subs.days_90.mbytes_0.renew_true.trialdays_7"));
    }

    @Test
    public void planAndDurationFollowTheSku() {
        assertEquals(0, UtilMethods.getWhichPlan(DashVPNActivity.SKU_WEEKLY));
        assertEquals(1, UtilMethods.getWhichPlan(DashVPNActivity.SKU_MONTHLY));
        assertEquals(2, UtilMethods.getWhichPlan(DashVPNActivity.SKU_ANNUAL));
        assertEquals("Week", UtilMethods.getPlanDuration(DashVPNActivity.SKU_WEEKLY));
        assertEquals("Month", UtilMethods.getPlanDuration(DashVPNActivity.SKU_MONTHLY));
        assertEquals("Year", UtilMethods.getPlanDuration(DashVPNActivity.SKU_ANNUAL));
    }
}
