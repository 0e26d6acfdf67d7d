package com.anjlab.android.iab.v3;

/**
 * The store's side of a subscription, for tests only: the user has paid for a product, so the
 * billing stand-in owns it (the stand-in answers unpaid otherwise).
 */
public final class Store {

    private Store() {
    }

    public static void pay(String productId) {
        BillingProcessor.ownedSubscriptions.put(productId, new PurchaseInfo(
                new PurchaseData("GPA.1234-5678-9012", productId, "token-" + productId, true)));
    }

    public static void forget() {
        BillingProcessor.ownedSubscriptions.clear();
    }
}
