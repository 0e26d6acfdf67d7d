/*
 * Stand-in for the billing library's PurchaseInfo (com.anjlab.android.iab.v3): the record of one
 * purchase as the store reports it. Part of the billing stand-in, see BillingProcessor.
 */
package com.anjlab.android.iab.v3;

public class PurchaseInfo {

    public final PurchaseData purchaseData;

    public PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }

    @Override
    public String toString() {
        return "PurchaseInfo{" + purchaseData + "}";
    }
}
