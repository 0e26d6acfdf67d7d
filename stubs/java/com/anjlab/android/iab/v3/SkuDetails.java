/*
 * Stand-in for the billing library's SkuDetails (com.anjlab.android.iab.v3): a product's listing
 * with the fields the app reads. Part of the billing stand-in, see BillingProcessor.
 */
package com.anjlab.android.iab.v3;

public class SkuDetails {

    public final String currency;
    public final Double priceValue;
    public final String priceText;

    public SkuDetails(String currency, Double priceValue, String priceText) {
        this.currency = currency;
        this.priceValue = priceValue;
        this.priceText = priceText;
    }
}
