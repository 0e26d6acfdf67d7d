/*
 * Shows a bottom-sheet paywall inside a host Activity and turns a tap on its button into a call on
 * the Activity's PaywallHandler. The constructor looks up the sheet's views by resource name,
 * creates a PurchaseHelper on the same Activity and wires the close and purchase buttons. Each
 * show method fills the text and art, stores the plan ID, starts an asynchronous price lookup
 * through setPlanText and expands the sheet. The price callback sets isIAPInitialized, which the
 * purchase button reads to choose between the no-plan path and the purchase path.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltadex.common.util.UtilMethods;
import com.airbnb.lottie.LottieAnimationView;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

public class Paywall implements PurchaseHandler {

    private static final String TAG = "ActPaywall";
    /**
     * Stays false until a price lookup returns a product. It keeps its last value if a later
     * lookup fails.
     */
    boolean isIAPInitialized;
    private LinearLayout paywallSheet;
    private BottomSheetBehavior paywallSheetBehavior;
    private Button paywallButton;
    private TextView  paywallPlan, paywallTitle, paywallDescription;
    private ImageView closeButton;
    PurchaseHelper iapHelper;
    PaywallHandler handler;
    private Activity mainActivity;
    /**
     * Holds the SKU passed to the latest show call, so the purchase button can map it to a plan
     * number.
     */
    private String planID;
    private String packageName="";


    /**
     * The Activity must implement PaywallHandler, or the cast below throws ClassCastException. Its
     * layout must hold views named paywall_title, paywall_description, paywall_plan, paywall_btn
     * and close_btn.
     */
    public Paywall(Activity context, int paywallID, String iapLicenseKey){
        //The context should be an instance of PaywallHandler, so no need to pass it again.
        mainActivity = context;
        packageName = mainActivity.getPackageName();
        handler = (PaywallHandler) context;

        // The product short code is read from a string resource found by the name
        // product_short_code.
        iapHelper = new PurchaseHelper(context,
                iapLicenseKey,
                context.getString(UtilMethods.getStringId(context,"product_short_code",packageName)));
        paywallSheet = context.findViewById(paywallID);
        // The view with paywallID must carry bottom-sheet behavior, or BottomSheetBehavior.from
        // throws.
        paywallSheetBehavior = BottomSheetBehavior.from(paywallSheet);

        paywallTitle = context.findViewById(UtilMethods.getResId(context,"paywall_title",packageName));
        paywallDescription = context.findViewById(UtilMethods.getResId(context,"paywall_description",packageName));
        paywallPlan = context.findViewById(UtilMethods.getResId(context,"paywall_plan",packageName));
        paywallButton = context.findViewById(UtilMethods.getResId(context,"paywall_btn",packageName));
        closeButton = context.findViewById(UtilMethods.getResId(context,"close_btn",packageName));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePaywall();
            }
        });


        paywallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before the price callback arrives, or after a lookup with no product,
                // takes the no-plan path. Otherwise UtilMethods.getWhichPlan maps the stored
                // planID to a plan number.
                if (!isIAPInitialized)
                    handler.doPaywallNoPlan();
                else
                    handler.doPaywallPurchase(UtilMethods.getWhichPlan(planID));
                // The sheet collapses on both paths.
                closePaywall();
            }
        });

    }

    /**
     * Collapsed is not STATE_EXPANDED, so isPaywallShowing reports false afterwards.
     */
    public void closePaywall(){
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * paywallArt is a drawable resource ID, and planID is also the SKU used for the price lookup.
     */
    public void showPaywall(String title, String planDescription, int paywallArt, String planID){

        paywallTitle.setText(title);
        paywallDescription.setText(planDescription);

        ImageView paywallBigArt = mainActivity.findViewById(UtilMethods.getResId(mainActivity,"paywall_img",packageName));
        paywallBigArt.setImageResource(paywallArt);

        // planID is stored before the lookup starts, so a tap during the lookup already sees the
        // new plan.
        this.planID = planID;
        setPlanText(planID);
        // The sheet expands at once, and the plan line keeps its earlier text until the price
        // response arrives.
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
    public void showAnimatedPaywall(String title, String planDescription, String animationName, String planID){
        paywallTitle.setText(title);
        paywallDescription.setText(planDescription);

        LottieAnimationView paywallBigAnimation = mainActivity.findViewById(UtilMethods.getResId(mainActivity,"paywall_animation",packageName));
        // Stops any running animation before a new one is loaded by name and played.
        paywallBigAnimation.cancelAnimation();
        paywallBigAnimation = mainActivity.findViewById(UtilMethods.getResId(mainActivity,"paywall_animation",packageName));
        paywallBigAnimation.setAnimation(animationName);
        paywallBigAnimation = mainActivity.findViewById(UtilMethods.getResId(mainActivity,"paywall_animation",packageName));
        paywallBigAnimation.playAnimation();


        this.planID = planID;
        setPlanText(planID);
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public boolean isPaywallShowing(){
        return (paywallSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);

    }


    /**
     * Requests subscription listing details for the SKU, and the callback writes the plan line and
     * the isIAPInitialized flag.
     */
    private void setPlanText(String SKU){
        Log.d(TAG, "SKU: "+SKU);
        if (iapHelper != null){
            iapHelper.getSKUDetail(SKU, new BillingProcessor.ISkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(List<SkuDetails> products) {
                    String planInfo;

                    // Use the product information
                    SkuDetails product = products.get(0);

                    if (product !=null) {
                        // For example, with a priceText of "$4.99" and a plan duration of "month",
                        // the line reads "7 Days Free, then $4.99 / month".
                        planInfo = "7 Days Free, then " + product.priceText + " / " + UtilMethods.getPlanDuration(SKU);
                        isIAPInitialized = true;
                    } else{
                        isIAPInitialized = false;
                        planInfo = "Go Premium Now!";
                    }
                    paywallPlan.setText(planInfo);

                }

                @Override
                public void onSkuDetailsError(String error) {
                }
            });
        }
    }

    @Override
    public void userCancelledPurchase() {
    }

    @Override
    public void purchaseSuccess() {
    }

    @Override
    public void purchaseFail() {
    }

    @Override
    public void validPurchaseFound() {
    }

    @Override
    public void iabInitialized() {
    }
}
