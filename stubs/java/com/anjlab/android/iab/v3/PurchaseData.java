/*
 * Stand-in for the billing library's purchase data (com.anjlab.android.iab.v3), the fields of
 * PurchaseInfo.purchaseData that the app reads. Part of the billing stand-in, see BillingProcessor.
 */
package com.anjlab.android.iab.v3;

public class PurchaseData {

    public final String orderId;
    public final String productId;
    public final String purchaseToken;
    public final boolean autoRenewing;

    public PurchaseData(String orderId, String productId, String purchaseToken, boolean autoRenewing) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    @Override
    public String toString() {
        return "orderId=" + orderId + ", productId=" + productId + ", autoRenewing=" + autoRenewing;
    }
}
