package com.weltadex.iap;

public interface PaywallHandler {
    /**
     * This method is called if the user clicks on the button on the paywall, and plan information was not available.
     */
    public void doPaywallNoPlan();

    /**
     * This method is called if the user clicks on the button on the paywall, and plan information was available.
     * The user should use which_plan to determine which plan they picked.
     *
     */

    public void doPaywallPurchase(int which_plan);
}
