/*
 * Wraps an anjlab BillingProcessor for subscriptions and passes purchase outcomes to the host
 * Activity's PurchaseHandler. A new purchase arrives in onProductPurchased, which looks up the
 * subscription's price and currency and then calls reportPurchase with isRestoring false. After
 * billing initializes, owned purchases are loaded and reportPendingPurchasesIfAny reports the
 * first auto-renewing subscription as a restore, but only when ActAPI says the license is
 * sponsored or unknown. reportPurchase marks the license as pending, resolves a user ID, starts a
 * ReportPurchaseTask and calls either validPurchaseFound or purchaseSuccess. The isRestoring field
 * is set just before each report and reset after it, and it selects the callback.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActProxyService;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;

import java.util.List;

public class PurchaseHelper implements BillingProcessor.IBillingHandler {

    /**
     * This class does the heavy lifting for in app purchases. A licenseKey and your context are passed,
     * and a BillingProcessor is created and initialized.
     * The context should be an Activity that implements PurchaseHandler.
     */


    private static final String TAG = "PurchaseHelper";
    /**
     * Created and initialized in the constructor, and released by onDestroy.
     */
    BillingProcessor bp;
    Activity activity;
    /**
     * Set to true for a restore and false for a new purchase just before reportPurchase, which
     * resets it to false.
     */
    boolean isRestoring;
    boolean isInitialized = false;
    /**
     * Set to true only by reportPendingPurchasesIfAny, and nothing in this class sets it back to
     * false.
     */
    boolean isPurchasePresent;
    /**
     * Combined with ANDROID_ID to build a user ID when ActAPI has no user name.
     */
    String s_productShortCode;
    PurchaseHandler handler;

    /**
     * The context must be an Activity that implements PurchaseHandler, or the casts throw
     * ClassCastException.
     */
    public PurchaseHelper(Context context,
                          String licenseKey,
                          String s_shortCode) {
        activity = (Activity) context;
        bp = BillingProcessor.newBillingProcessor(context, licenseKey, this); // doesn't bind
        bp.initialize();

        //the context should implement PurchaseHandler.
        handler = (PurchaseHandler) context;

        s_productShortCode = s_shortCode;
    }

    @Override
    public void onProductPurchased(String productID, PurchaseInfo details) {
        try {
            Log.d(TAG, details.toString());
            // Only order IDs that contain "GPA." are reported. Any other order ID calls
            // purchaseFail.
            if (details.purchaseData.orderId.contains("GPA.")) {
                final String sPurchaseToken = details.purchaseData.purchaseToken;
                final String sProductId = details.purchaseData.productId;

                // Price and currency come from a subscription listing lookup, so the product must
                // be a subscription for the lookup to find it.
                getSKUDetail(sProductId, new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> products) {
                        // Use the product information
                        SkuDetails product = products.get(0);
                        final String currency = product.currency;
                        // The numeric price becomes a string, for example 4.99 becomes "4.99".
                        // ReportPurchaseTask parses it back for the revenue event.
                        final String price = String.valueOf(product.priceValue);
                        isRestoring = false;
                        reportPurchase(sPurchaseToken, sProductId, activity.getPackageName(), currency, price, isRestoring);
                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });
            } else {
                handler.purchaseFail();
            }
        } catch (Exception e) {
            // An exception here is only logged, and the handler is not notified.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * This method connects with the ACT controller to let it know that a purchase was made, then
     * notifies the handler.
     */
    private void reportPurchase(String receipt, String product, String packageName, String currency, String price, boolean isRestoring) {
        Log.d(TAG, "reportPurchase, receipt:" + receipt + ", product:" + product);

        // The license is marked pending before the server report is even queued.
        ActLicense.setPendingLicenseState(product);

        String uuid = ActAPI.getUserName();

        // Without a user name from ActAPI, an ID is derived from the device's ANDROID_ID and the
        // product short code.
        if (uuid == null) {
            uuid = ActProxyService.getCodecId(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                    s_productShortCode);
        }
        try {
            // The task receives the application context rather than the Activity. It runs
            // asynchronously, so the handler below is notified without waiting for the server's
            // answer.
            new ReportPurchaseTask(activity.getApplicationContext(), receipt, product, currency, price, uuid, packageName).execute();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        Log.d(TAG,String.valueOf(isRestoring));

        // This reads the parameter, not the field, which the caller set to the same value just
        // before.
        if (isRestoring){
            Log.d(TAG, "calling purchase found");
            handler.validPurchaseFound();
        } else {
            Log.d(TAG, "Calling purchase success");
            handler.purchaseSuccess();
        }
        this.isRestoring = false;
    }
    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "history restored called");
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        Log.d(TAG, "billing error called");
        Log.d(TAG, "error code: "+i);


        // Error code 1 calls userCancelledPurchase, and any other code calls purchaseFail.
        if (i == 1){
            //the user cancelled the purchase
            //send an adjust purchase cancelled action
            try {
                // A missing resource or a failed event is swallowed by the catch, so the handler
                // is still called below.
                String adjust_purchase_cancelled_event = activity.getString(UtilMethods.getStringId(activity,"AdjustEventToken_SKErrorPaymentCancelled",activity.getPackageName()));
                if (adjust_purchase_cancelled_event != null){
                    AdjustEvent event = new AdjustEvent(activity.getString(UtilMethods.getStringId(activity,"AdjustEventToken_SKErrorPaymentCancelled",activity.getPackageName())));
                    Adjust.trackEvent(event);
                }
            }catch (Exception e){

            }
            handler.userCancelledPurchase();
        }else {
            //any other billing error
            if (handler != null){
                handler.purchaseFail();
            }
        }
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "billing initialized");


        // The flag is set and the handler notified before owned purchases finish loading.
        isInitialized = true;
        handler.iabInitialized();
        // Pending purchases are checked only after the owned-purchase load succeeds. A load error
        // does nothing.
        bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                reportPendingPurchasesIfAny();
            }
            @Override
            public void onPurchasesError() {

            }
        }
        );
    }


    /**
     * Picks the first owned subscription that is auto-renewing. For example, with owned
     * subscriptions A (not renewing) and B (renewing), B is chosen and isPurchasePresent becomes
     * true. The purchase is reported only if ActAPI reports a sponsored or unknown license.
     */
    public void reportPendingPurchasesIfAny() {

        Log.d(TAG, "Checking pending purchases");

        if (bp != null && bp.listOwnedSubscriptions().size()>0) {
            PurchaseInfo details = null;
            for (String subId : bp.listOwnedSubscriptions()) {
                PurchaseInfo subscriptionDetails = bp.getSubscriptionPurchaseInfo(subId);
                //purchase is still valid
                if (subscriptionDetails.purchaseData.autoRenewing){
                    details = subscriptionDetails;
                    isPurchasePresent = true;
                    break;
                }
                //ignore other subscriptions.
            }
            if (details != null && (ActAPI.isSponsored() || ActAPI.isLicenseUnknown())) {
                Log.d(TAG, "found existing purchase");
                // Client is not subscribing, so there must be an existing subscription found, report to controller

                final String sPurchaseToken = details.purchaseData.purchaseToken;
                final String sProductId = details.purchaseData.productId;

                getSKUDetail(sProductId, new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> products) {
                        // Use the product information
                        SkuDetails product = products.get(0);
                        final String currency = product.currency;
                        final String price = String.valueOf(product.priceValue);
                        // Marks this report as a restore, so reportPurchase calls
                        // validPurchaseFound instead of purchaseSuccess.
                        isRestoring = true;
                        reportPurchase(sPurchaseToken, sProductId, activity.getPackageName(), currency, price, isRestoring);
                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });
            }


        }
    }

    public boolean isBillingInitialized(){
        return isInitialized;
    }

    /**
     * The owner must call this to release the billing processor.
     */
    public void onDestroy(){
        if (bp!=null)
            bp.release();
    }
    public boolean isPurchasePresent(){
        return isPurchasePresent;
    }

    /**
     * Looks up subscription listings only. Both Paywall and this class use it for price and
     * currency.
     */
    public void getSKUDetail(String SKU, BillingProcessor.ISkuDetailsResponseListener listener){
        bp.getSubscriptionListingDetailsAsync(SKU, listener );
    }

    public void subscribe(String SKU){
        Log.d(TAG,"start subscription "+SKU);
        // Launches the subscription flow. The result comes back through onProductPurchased or
        // onBillingError.
        bp.subscribe(activity,SKU);
    }




}
