package com.weltadex.iap;

public interface PurchaseHandler {
    /**
     * This method is called when the user cancels a purchase.
     */
    public void userCancelledPurchase();
    public void purchaseSuccess();
    public void purchaseFail();
    public void validPurchaseFound();
    public void iabInitialized();



}
