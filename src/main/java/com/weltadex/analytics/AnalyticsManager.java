/*
 * Defines the contract each analytics backend implements and the shared event-name strings that
 * callers pass to it. initialize is meant to run before either sendEvent, since the backends in
 * this package depend on state it sets. The constants are plain names grouped by screen or
 * feature, such as the VPN screen, menu, ads, purchases, the info screens, the in-app browser,
 * region selection and feedback. A few end in an underscore or hold format specifiers; these are
 * prefixes or templates that callers complete before sending.
 */
package com.weltadex.analytics;

import android.content.Context;

public interface AnalyticsManager {

    public static final String AAE_FIRST_LAUNCH = "First_Launch";

    /**
     * Main VPN screen events share the VpnScr prefix; AAE_VPN_SCR_BTN ends with an underscore so a
     * button identifier is appended, for example VpnScr_Btn_ plus X gives VpnScr_Btn_X.
     */
    public static final String AAE_VPN_SCR = "VpnScr";
    public static final String AAE_VPN_SCR_BTN = "VpnScr_Btn_";
    public static final String AAE_VPN_SCR_CHANGE_LOCATION = "VpnScr_ChangeLocation";
    public static final String AAE_VPN_SCR_SHARE = "VpnScr_Share";
    public static final String AAE_VPN_SCR_RATE = "VpnScr_Rate";
    public static final String AAE_VPN_SCR_ABOUT = "VpnScr_About";
    public static final String AAE_VPN_SCR_FAQ = "VpnScr_Faq";
    public static final String AAE_VPN_SCR_TUTORIAL = "VpnScr_Tutorial";
    public static final String AAE_VPN_SCR_SUPPORT = "VpnScr_Support";
    public static final String AAE_VPN_SCR_SPEEDTEST = "VpnScr_Speedtest";
    public static final String AAE_VPN_SCR_EARN_VPN_TIME = "VpnScr_EarnVPNTime";
    public static final String AAE_VPN_SCR_GO_PREMIUM = "VpnScr_GoPremium";
    public static final String AAE_VPN_SCR_REFRESH_LICENSE = "VpnScr_RefreshLicense";

    /**
     * Menu entries repeat several VpnScr actions under the Menu_ prefix, so the same action is
     * reported separately depending on where it was started.
     */
    public static final String AAE_MENU_FAQ = "Menu_FAQ";
    public static final String AAE_MENU_CONTACT_US = "Menu_ContactUs";
    public static final String AAE_MENU_ABOUT_US = "Menu_AboutUs";
    public static final String AAE_MENU_SHARE = "Menu_Share";
    public static final String AAE_MENU_RATE = "Menu_Rate";
    public static final String AAE_MENU_GO_PREMIUM = "Menu_GoPremium";
    public static final String AAE_MENU_REFRESH_LICENSE = "Menu_RefreshLicense";
    public static final String AAE_MENU_SUPPORT = "Menu_Support";

    /**
     * Ads is a bare name, unlike the Ad_ prefixed lifecycle events that follow.
     */
    public static final String AAE_ADS = "Ads";
    /**
     * Rewarded ad lifecycle in order: show requested, load started, load failed or succeeded,
     * displayed, then closed, clicked or completed.
     */
    public static final String AAE_AD_REQUEST_SHOW_REWARDED = "Ad_RequestShowRewarded";
    public static final String AAE_AD_LOAD_REWARDED = "Ad_LoadRewarded";
    public static final String AAE_AD_LOAD_REWARDED_FAILED = "Ad_LoadRewardedFailed";
    public static final String AAE_AD_LOAD_REWARDED_SUCCEEDED = "Ad_LoadRewardedSucceeded";
    public static final String AAE_AD_REWARDED_DISPLAYED = "Ad_RewardedDisplayed";
    public static final String AAE_AD_REWARDED_CLOSED = "Ad_RewardedClosed";
    public static final String AAE_AD_REWARDED_CLICKED = "Ad_RewardedClicked";
    public static final String AAE_AD_REWARDED_COMPLETED = "Ad_RewardedCompleted";

    /**
     * Interstitial events mirror the rewarded set, but the request value reads Ad_ShowInterstitial
     * without the Request word used by its rewarded counterpart.
     */
    public static final String AAE_AD_REQUEST_SHOW_INTERSTITIAL = "Ad_ShowInterstitial";
    public static final String AAE_AD_LOAD_INTERSTITIAL = "Ad_LoadInterstitial";
    public static final String AAE_AD_LOAD_INTERSTITIAL_FAILED = "Ad_LoadInterstitialFailed";
    public static final String AAE_AD_LOAD_INTERSTITIAL_SUCCEEDED = "Ad_LoadInterstitialSucceeded";
    public static final String AAE_AD_INTERSTITIAL_DISPLAYED = "Ad_InterstitialDisplayed";
    public static final String AAE_AD_INTERSTITIAL_CLICKED = "Ad_InterstitialClicked";
    public static final String AAE_AD_INTERSTITIAL_CLOSED = "Ad_InterstitialClosed";
    public static final String AAE_AD_INTERSTITIAL_COMPLETED = "Ad_InterstitialCompleted";

    public static final String AAE_AD_SCR_BUY_PREMIUM = "AdScr_BuyPremium";


    /**
     * Purchase events cover the screen, the buy button per plan, and the success or cancel outcome
     * for each of the weekly, monthly and yearly plans.
     */
    public static final String AAE_PURCHASE = "Purchase";
    public static final String AAE_PURCHASE_SCR = "PurchaseScr";
    public static final String AAE_PURCHASE_SCR_BUY_WEEKLY = "PurchaseScr_BuyWeekly";
    public static final String AAE_PURCHASE_SCR_BUY_MONTHLY = "PurchaseScr_BuyMonthly";
    public static final String AAE_PURCHASE_SCR_BUY_YEARLY = "PurchaseScr_BuyYearly";

    public static final String AAE_PURCHASE_WEEKLY_SUCCEEDED = "Purchase_Weekly_Succeeded";
    public static final String AAE_PURCHASE_MONTHLY_SUCCEEDED = "Purchase_Monthly_Succeeded";
    public static final String AAE_PURCHASE_YEARLY_SUCCEEDED = "Purchase_Yearly_Succeeded";
    public static final String AAE_PURCHASE_WEEKLY_CANCELLED = "Purchase_Weekly_Cancelled";
    public static final String AAE_PURCHASE_MONTHLY_CANCELLED = "Purchase_Monthly_Cancelled";
    public static final String AAE_PURCHASE_YEARLY_CANCELLED = "Purchase_Yearly_Cancelled";


    /**
     * The constant names drop the screen part that the values keep: these four belong to
     * MoreInfoIP, and the next three, including AAE_MORE_INFO_BTN_GO_PREMIUM, belong to
     * MoreInfoTime.
     */
    public static final String AAE_MORE_INFO_SEEN = "MoreInfoIP_Seen";
    public static final String AAE_MORE_INFO_BTN_SUPPORT = "MoreInfoIP_Btn_Support";
    public static final String AAE_MORE_INFO_BTN_CHECK_IP = "MoreInfoIP_Btn_CheckIP";
    public static final String AAE_MORE_INFO_BTN_ALT_IP = "MoreInfoIP_Btn_AltIP";

    public static final String AAE_MORE_INFO_TIME_SEEN = "MoreInfoTime_Seen";
    public static final String AAE_MORE_INFO_BTN_GO_PREMIUM = "MoreInfoTime_Btn_GoPremium";
    public static final String AAE_MORE_INFO_BTN_WATCH_ADS = "MoreInfoTime_Btn_WatchAds";

    /**
     * Answers to the notification permission prompt.
     */
    public static final String AAE_ALERT_NOTIFICATIONS_ALLOW = "Alert_Notifications_Allow";
    public static final String AAE_ALERT_NOTIFICATIONS_DONT_ALLOW = "Alert_Notifications_DontAllow";

    public static final String AAE_VIEW_TUTORIAL = "View_Tutorial";

    public static final String AAE_FAQ_SCR = "FAQScr";

    public static final String AAE_CONTACT_US_SCR = "ContactUsScr";
    public static final String AAE_CONTACT_US_SCR_SEND_EMAIL = "ContactUsScr_SendEmail";
    public static final String AAE_CONTACT_US_SCR_GEN_DIAGNOSTICS = "ContactUsScr_GenDiagnostics";

    public static final String AAE_ABOUT_US_SCR = "AboutUsScr";

    /**
     * Actions in the in-app browser, each under the Brwsr_ prefix.
     */
    public static final String AAE_BRWSR_URL_LOAD = "Brwsr_URL_Load";
    public static final String AAE_BRWSR_BACK = "Brwsr_Back";
    public static final String AAE_BRWSR_FORWARD = "Brwsr_Forward";
    public static final String AAE_BRWSR_HOME = "Brwsr_Home";
    public static final String AAE_BRWSR_OPEN = "Brwsr_Open";
    public static final String AAE_BRWSR_CLOSED = "Brwsr_Closed";
    public static final String AAE_BRWSR_CLOSE_BTN = "Brwsr_Close_Btn";
    public static final String AAE_BRWSR_SEARCH = "Brwsr_Search";

    public static final String AAE_CONNECT_OPTIONS_SCR = "ConnectOptionsScr";
    /**
     * Template for String.format taking a string and two integers;
     * String.format(AAE_CONNECT_OPTIONS_SELECTED, "Free", 30, 2) gives CO_Free_Minutes_30_Ads_2,
     * and passing a non-integer for either %d slot throws IllegalFormatConversionException.
     */
    public static final String AAE_CONNECT_OPTIONS_SELECTED = "CO_%1$s_Minutes_%2$d_Ads_%3$d";


    public static final String AAE_REGION_SELECT_PAYWALL = "Region_Change_Paywall";
    /**
     * Prefix ending in an underscore, completed by appending the chosen region.
     */
    public static final String AAE_REGION_SELECT_CHANGE_LOCATION_REGION = "Region_ChangeLocation_";
    public static final String AAE_REGION_SELECT_PAYWALL_CLICK = "Region_Change_PaywallClick";

    public static final String AAE_INHOUSE_AD_SCR = "InhouseAdScr";
    public static final String AAE_INHOUSE_AD_SCR_CLOSE = "InhouseAdScr_Close";

    public static final String AAE_PRIVACY_SCR_LETS_GO = "PrivacyScr_LetsGo";

    /**
     * These values use lowercase names unlike the other AAE constants and are reported exactly as
     * written.
     */
    public static final String AAE_RETRYPURCHASE_BENEFITS = "retrypurchase_op_benefits";
    public static final String AAE_RETRYPURCHASE_SUPPORT = "retrypurchase_op_support";
    public static final String AAE_RETRYPURCHASE_SHOW = "retrypurchase_show";
    public static final String AAE_CONTACT = "Contact";


    /**
     * Banner ad outcomes, kept separate for each ad source.
     */
    public static final String BRIBETRA_BANNER_AD_LOADED = "bribetra_banner_ad_loaded";
    public static final String BRIBETRA_BANNER_AD_FAILED = "bribetra_banner_ad_failed";
    public static final String BRIBETRA_BANNER_AD_CLICKED = "bribetra_banner_ad_clicked";
    public static final String ADMOB_BANNER_AD_LOADED = "admob_banner_ad_loaded";
    public static final String ADMOB_BANNER_AD_FAILED = "admob_banner_ad_failed";
    public static final String ADMOB_BANNER_AD_CLICKED = "admob_banner_ad_clicked";

    /**
     * Disconnect ratings split by whether the disconnect was automatic or manual.
     */
    public static final String AUTO_DISCONNECT_THUMBS_UP = "auto_disconnect_thumbs_up";
    public static final String AUTO_DISCONNECT_THUMBS_DOWN = "auto_disconnect_thumbs_down";
    public static final String MANUAL_DISCONNECT_THUMBS_UP = "manual_disconnect_thumbs_up";
    public static final String MANUAL_DISCONNECT_THUMBS_DOWN = "manual_disconnect_thumbs_down";

    /**
     * Feedback options are numbered by position; the value names the reason chosen.
     */
    public static final String FEEDBACK_OPTION_1 = "feedback_trouble_sites";
    public static final String FEEDBACK_OPTION_2 = "feedback_slow_vpn";
    public static final String FEEDBACK_OPTION_3 = "feedback_connecting_problem";
    public static final String FEEDBACK_OPTION_4 = "feedback_technical_issue";
    public static final String FEEDBACK_OPTION_5 = "feedback_other_reasons";


    /**
     * Each backend treats the app code differently: GAManager uses it to look up a built-in
     * tracking id and as the screen-name prefix, while FirebaseManager ignores it.
     */
    public void initialize(Context context, String appCode);
    /**
     * Backends may use only part of the arguments: FirebaseManager reports just the category, and
     * GAManager sends nothing.
     */
    void sendEvent(String category, String action, String label);
    /**
     * Single-name form, used by ActAnalytics.reportActEvent and the one-argument reportEvent.
     */
    void sendEvent(String action);
}
