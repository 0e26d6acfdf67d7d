/*
 * Defines the contract every analytics backend implements, plus shared event-name constants that
 * callers pass as category, action or label. ActAnalytics picks one implementation, calls
 * initialize once with the context and key, then routes every report through the three-argument
 * sendEvent. The constants are implicitly public static final, so all backends and callers share
 * the same names.
 */
package com.weltadex.common;

import android.content.Context;

public interface AnalyticsManager {

    /**
     * Most names here follow an Area_Action pattern, where the part before the underscore names a
     * menu, screen or alert and the rest names what happened there.
     */
    String AAE_FIRST_LAUNCH= "First_Launch";
    String AAE_MENU_GO_PREMIUM="Menu_GoPremium";
    String AAE_MENU_REFRESH_LICENSE="Menu_RefreshLicense";
    String AAE_MENU_SHARE="Menu_Share";
    String AAE_MENU_CONTACT_US="Menu_ContactUs";
    String AAE_MENU_FAQ="Menu_FAQ";
    String AAE_MENU_ABOUT_US="Menu_AboutUs";
    String AAE_PURCHASE_SCR_BUY_YEARLY="PurchaseScr_BuyYearly";
    String AAE_PURCHASE_SCR_BUY_MONTHLY="PurchaseScr_BuyMonthly";
    String AAE_PURCHASE_SCR_BUY_WEEKLY="PurchaseScr_BuyWeekly";
    String AAE_PURCHASE_YEARLY_SUCCEEDED="Purchase_Yearly_Succeeded";
    String AAE_PURCHASE_YEARLY_CANCELLED="Purchase_Yearly_Cancelled";
    String AAE_PURCHASE_MONTHLY_SUCCEEDED="Purchase_Monthly_Succeeded";
    String AAE_PURCHASE_MONTHLY_CANCELLED="Purchase_Monthly_Cancelled";
    String AAE_PURCHASE_WEEKLY_SUCCEEDED="Purchase_Weekly_Succeeded";
    String AAE_PURCHASE_WEEKLY_CANCELLED="Purchase_Weekly_Cancelled";
    String AAE_ALERT_NOTIFICATIONS_ALLOW="Alert_Notifications_Allow";
    String AAE_ALERT_NOTIFICATIONS_DONT_ALLOW="Alert_Notifications_DontAllow";

    String AAE_VPN_SCR="VpnScr";
    /**
     * Ends with an underscore, so this value reads as a prefix rather than a complete event name.
     */
    String AAE_VPN_SCR_BTN="VpnScr_Btn_";
    String AAE_VPN_SCR_FAQ="VpnScr_Faq";
    String AAE_VPN_SCR_RATE="VpnScr_Rate";
    String AAE_VPN_SCR_SHARE="VpnScr_Share";
    String AAE_VPN_SCR_SUPPORT="VpnScr_Support";
    String AAE_VPN_SCR_ABOUT="VpnScr_About";
    String AAE_VPN_SCR_EARN_VPN_TIME ="VpnScr_EarnVPNTime";
    String AAE_VPN_SCR_GO_PREMIUM="VpnScr_GoPremium";
    String AAE_VPN_SCR_REFRESH_LICENSE="VpnScr_RefreshLicense";
    String AAE_VPN_SCR_CHANGE_LOCATION="VpnScr_ChangeLocation";

    /**
     * Also ends with an underscore, so it reads as a prefix rather than a complete name.
     */
    String AAE_REGION_SELECT_CHANGE_LOCATION_REGION="Region_ChangeLocation_";

    String AAE_AD_SCR_BUY_PREMIUM="AdScr_BuyPremium";

    String AAE_PRIVACY_SCR_LETS_GO="PrivacyScr_LetsGo";

    String AAE_PURCHASE="Purchase";
    String AAE_PURCHASE_SCR="PurchaseScr";
    String AAE_ABOUT_US_SCR="AboutUsScr";
    String AAE_CONTACT_US_SCR="ContactUsScr";
    String AAE_CONTACT_US_SCR_GEN_DIAGNOSTICS="ContactUsScr_GenDiagnostics";
    String AAE_CONTACT_US_SCR_SEND_EMAIL="ContactUsScr_SendEmail";
    String AAE_FAQ_SCR="FAQScr";

    String AAE_ADS="Ads";
    String AAE_AD_LOAD_INTERSTITIAL="Ad_LoadInterstitial";
    String AAE_AD_LOAD_REWARDED="Ad_LoadRewarded";
    String AAE_AD_LOAD_INTERSTITIAL_SUCCEEDED="Ad_LoadInterstitialSucceeded";
    String AAE_AD_LOAD_REWARDED_SUCCEEDED="Ad_LoadRewardedSucceeded";
    String AAE_AD_LOAD_INTERSTITIAL_FAILED="Ad_LoadInterstitialFailed";
    String AAE_AD_LOAD_REWARDED_FAILED="Ad_LoadRewardedFailed";
    String AAE_AD_REQUEST_SHOW_INTERSTITIAL="Ad_RequestShowInterstitial";
    String AAE_AD_REQUEST_SHOW_REWARDED="Ad_RequestShowRewarded";
    String AAE_AD_INTERSTITIAL_DISPLAYED="Ad_InterstitialDisplayed";
    String AAE_AD_INTERSTITIAL_COMPLETED="Ad_InterstitialCompleted";
    String AAE_AD_INTERSTITIAL_CLICKED="Ad_InterstitialClicked";
    String AAE_AD_INTERSTITIAL_CLOSED="Ad_InterstitialClosed";

    String AAE_AD_REWARDED_DISPLAYED="Ad_RewardedDisplayed";
    String AAE_AD_REWARDED_COMPLETED="Ad_RewardedCompleted";
    String AAE_AD_REWARDED_CLICKED="Ad_RewardedClicked";
    String AAE_AD_REWARDED_CLOSED="Ad_RewardedClosed";

    String AAE_INHOUSE_AD_SCR="InhouseAdScr";
    String AAE_INHOUSE_AD_SCR_CLOSE ="InhouseAdScr_Close";

    /**
     * A format pattern, not a finished name: %1$s takes a string and %2$d and %3$d take integers.
     * For example, String.format with "Free", 30 and 2 gives "CO_Free_Minutes_30_Ads_2"; passing a
     * non-integer for either %d argument throws IllegalFormatConversionException.
     */
    String AAE_CONNECT_OPTIONS_SELECTED="CO_%1$s_Minutes_%2$d_Ads_%3$d";
    String AAE_CONNECT_OPTIONS_SCR="ConnectOptionsScr";

    String AAE_CONTACT="Contact";

    /**
     * These names use lowercase snake_case and no AAE_ prefix, unlike the mixed-case names above.
     */
    String ADMOB_BANNER_AD_LOADED="admob_banner_ad_loaded";
    String ADMOB_BANNER_AD_FAILED="admob_banner_ad_failed";
    String ADMOB_BANNER_AD_CLICKED="admob_banner_ad_clicked";
    String BRIBETRA_BANNER_AD_LOADED="bribetra_banner_ad_loaded";
    String BRIBETRA_BANNER_AD_FAILED="bribetra_banner_ad_failed";
    String BRIBETRA_BANNER_AD_CLICKED="bribetra_banner_ad_clicked";
    /**
     * The option number in each constant name maps to a fixed feedback value, from 1 through 5.
     */
    String FEEDBACK_OPTION_1="feedback_trouble_sites";
    String FEEDBACK_OPTION_2="feedback_slow_vpn";
    String FEEDBACK_OPTION_3="feedback_connecting_problem";
    String FEEDBACK_OPTION_4="feedback_technical_issue";
    String FEEDBACK_OPTION_5="feedback_other_reasons";
    /**
     * The thumbs values come in pairs that separate automatic from manual disconnects.
     */
    String AUTO_DISCONNECT_THUMBS_UP="auto_disconnect_thumbs_up";
    String AUTO_DISCONNECT_THUMBS_DOWN="auto_disconnect_thumbs_down";
    String MANUAL_DISCONNECT_THUMBS_UP="manual_disconnect_thumbs_up";
    String MANUAL_DISCONNECT_THUMBS_DOWN="manual_disconnect_thumbs_down";

    /**
     * ActAnalytics calls this once on the implementation it selected, before any event is sent.
     */
    void initialize(Context context,String key);

    /**
     * ActAnalytics routes both of its reportEvent overloads through this method.
     */
    void sendEvent(String category, String action, String label);

    /**
     * ActAnalytics never calls this overload; its one-argument reportEvent uses the three-argument
     * form.
     */
    void sendEvent(String action);

}
