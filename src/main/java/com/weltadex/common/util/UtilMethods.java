/*
 * Static helpers shared across the app: permission prompts, paywall and feature checks driven by
 * values read through AppConfig and ActAPI, plan-id parsing, dialogs and toasts, email, share and
 * store intents, resource lookup by name, URL and time formatting, and list height sizing. Every
 * method is stateless except getInhouseBannerConfig, which keeps a rotating index in the
 * SharedPreferences it is given. The external-payment methods check the same three URL keys in the
 * same order, so the one that wins is the same across them.
 */
package com.weltadex.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.HttpUrl;

import org.json.JSONArray;

public class UtilMethods {

    // Method used to ask for permissions which are missing
    public static void setPermissions(final Activity activity, View linearLayout, final Context context,
                                      final String[] permissions)
    {
        // The dialog appears only when at least one permission is missing. Nothing is requested
        // until the user taps the positive button.
        if(!hasPermissions(context, permissions))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setTitle("Necessary Permissions");
            // The caller's view becomes the dialog body, so it should not already be attached to
            // another parent.
            builder.setView(linearLayout);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Request code 11 is what the activity's permission-result callback
                            // will receive for this request.
                            ActivityCompat.requestPermissions(activity, permissions, 11);
                        }
                    });
            AlertDialog alertEventDlg = builder.create();
            alertEventDlg.show();
        }
    }

    /**
     * Null context or null permissions returns true, so those inputs count as everything granted.
     * The first denied permission ends the scan.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only when the name is non-empty, the session is sponsored, ActAPI marks the region as
     * paywalled and the config flag equals 1. Any exception from those calls yields false.
     */
    public static boolean isRegionPaywall(String test) {
        try{
            if(test != null && test.length() != 0) {
                if (ActAPI.isSponsored() && ActAPI.isRegionPaywall(test)
                        && AppConfig.getInt("should_paywall_regions", 0) == 1)
                    return true;
                else return false;
            }
        }catch (Exception e){
        }
        return false;
    }

    /**
     * The names General, Off and Streaming Off are compared case-insensitively and are never
     * paywalled. For any other name, a flag of 0 (the default) means paywall. A null name is not
     * guarded.
     */
    public static boolean isServicePaywall(String test) {
        if(!test.equalsIgnoreCase("General") && !test.equalsIgnoreCase("Off") && !test.equalsIgnoreCase("Streaming Off")) {
            try{
                if (ActAPI.isSponsored() && AppConfig.getInt("should_not_paywall_services", 0) == 0)
                    return true;
            }catch (Exception e){
            }
        }
        return false;
    }

    /**
     * For example, "Video Streaming" becomes "video_streaming". The lowercasing uses the default
     * locale.
     */
    public static String getServiceImgName(String name){
        return name.toLowerCase().replaceAll(" ","_");
    }

    /**
     * Paywalled for sponsored sessions unless the config explicitly sets the opt-out flag to 1. A
     * missing key counts as 0 and so paywalls.
     */
    public static boolean isAcceleratePaywall() {
        return ActAPI.isSponsored() && AppConfig.getInt("should_not_paywall_accelerate", 0) != 1;
    }

    public static boolean isAdBlockPaywall() {
        return ActAPI.isSponsored() && AppConfig.getInt("should_not_paywall_adblock", 0) != 1;
    }

    /**
     * Matching is by substring, so "x.days_7.y" gives Week and "x.days_30.y" gives Month. Any
     * other id, including one with neither marker, falls through to Year.
     */
    public static String getPlanDuration(String planId) {
        if(planId.contains("days_7.")) {
            return "Week";
        } else if(planId.contains("days_30.")) {
            return "Month";
        } else {
            return "Year";
        }
    }

    /**
     * Returns the same 0/1/2 order that getPlanDuration maps to Week/Month/Year, with the same
     * fall-through to 2.
     */
    public static int getWhichPlan(String planId) {
        if(planId.contains("days_7.")) {
            return 0;
        } else if(planId.contains("days_30.")) {
            return 1;
        } else {
            return 2;
        }
    }

    public static boolean hasPermission(final Context context, final String permission) {
        return ActivityCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getCurrentDate() {
        // The pattern and English locale are fixed so the text does not vary with device language.
        // Hours are 24-hour.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        Date date = new Date();
        return formatter.format(date);

    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(final Activity activity, String message) {
        // If the dialog cannot be built or shown, for instance because the activity is finishing,
        // the message falls back to a toast. A failure of that toast is ignored too.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setTitle("VPN");
            builder.setMessage(message);
            builder.setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertEventDlg = builder.create();
            alertEventDlg.show();
        } catch (Exception ex) {
            try {
                showToast(activity, message);
            } catch (Exception e2) {
            }
        }
    }

    public static void takeFeedbackForPoorSession(final Context context, Activity activity, String[] titlesOptions, final Class whichActivity) {
        // The first option starts pre-checked, so Submit always has a selection unless the list is
        // empty.
        new AlertDialog.Builder(activity)
                .setTitle("What went wrong?")
                .setSingleChoiceItems(titlesOptions, 0, new DialogInterface.OnClickListener() {
                    // Left empty on purpose: the list itself tracks the checked row, and Submit
                    // reads it later.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read at submit time rather than from the item listener.
                        int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // Positions 0 to 3 only show a thank-you toast. Position 4 opens the given
                        // screen. Any other position leaves the dialog open with no action.
                        switch (selected) {
                            case 0:
                                dialog.dismiss();
                                UtilMethods.showToast(context,"Your feedback has been recorded! Thank you.");
                                break;
                            case 1:
                                dialog.dismiss();
                                UtilMethods.showToast(context,"Your feedback has been recorded! Thank you.");
                                break;
                            case 2:

                                dialog.dismiss();
                                UtilMethods.showToast(context,"Your feedback has been recorded! Thank you.");
                                break;
                            case 3:
                                dialog.dismiss();
                                UtilMethods.showToast(context,"Your feedback has been recorded! Thank you.");
                                break;
                            case 4:
                                dialog.dismiss();
                                if (whichActivity != null) {
                                    Intent helpScreenIntent = new Intent(context, whichActivity);
                                    // NEW_TASK is needed because the caller's context may not be
                                    // an activity.
                                    helpScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(helpScreenIntent);
                                }
                                break;
                        }
                    }
                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Method to send an email with the text and/or attachments provided
     *
     * @param context        context
     * @param subject        Subject of the email
     * @param body_plaintext body of the email
     * @param htmlBody       HTML body used as a fallback when sending with the attachment fails
     * @param dataUri        Data uri
     * @param plainText      If set to true the body is interpreted as HTML
     */
    public static void sendEmail(Context context,
                                 String subject,
                                 String body_plaintext,
                                 String htmlBody,
                                 Uri dataUri,
                                 boolean plainText) {
        try {

            // The mailto data is set before setType, which keeps the recipient in EXTRA_EMAIL as
            // the reliable address source.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:" + "support@helpdesk.example"));
            emailIntent.setType("message/rfc822");

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, "");

            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Despite the parameter name, true means the body is parsed as HTML. The API 24 check
            // picks the flagged fromHtml overload where it exists.
            if (plainText) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body_plaintext, Html.FROM_HTML_MODE_LEGACY));
                else
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body_plaintext));
            } else {
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body_plaintext);
            }

            if (dataUri != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, dataUri);
            }

            context.startActivity(emailIntent);
        } catch (Exception e) {
            Log.e("Email Request", "Failed to send email. Exception:" + e.getMessage());
            // On failure with an attachment, the send is retried once with the HTML body and no
            // attachment. Because that retry passes a null uri, a second failure reaches the toast
            // instead of recursing again.
            if (dataUri != null && htmlBody != null) {
                sendEmail(context, subject, htmlBody, null, null, true);
            } else {
                Toast.makeText(context, "Failed to send email. Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void shareApp(Activity activity, String text) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "An Amazing VPN App for you!");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the system show the app picker each time instead of reusing a default
        // handler.
        activity.startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Method used to open the google play details of the app either using the google app if installed or browser if not
     * @param context context used to start the activity
     * @param packageName package name of the app to show
     */
    public static void rateApp(Context context, String packageName) {

        // The store app's scheme is tried first. If no app handles it, ActivityNotFoundException
        // triggers the web-page fallback.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

    /**
     * Enabled only when the config string parses as a JSON array with exactly three entries. An
     * empty string or invalid JSON counts as disabled.
     */
    public static boolean isSliderEnabled() {
        String config = AppConfig.getString("ad_slider_configuration", "");
        if (config.equalsIgnoreCase("")) return false;
        try {
            JSONArray root = new JSONArray(config);
            if (root.length() == 3)
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Each row is read as a pair of ints. If the config is empty, malformed, or has more than
     * three rows or two columns, the exception lands in the catch block and the whole table is
     * replaced by the defaults.
     */
    public static int[][] getSliderValues() {
        String config = AppConfig.getString("ad_slider_configuration", "");

        int[][] numbers = new int[3][2];
        try {
            JSONArray root = new JSONArray(config);
            for (int i = 0; i < root.length(); i++)
                for (int j = 0; j < root.getJSONArray(i).length(); j++)
                    numbers[i][j] = root.getJSONArray(i).getInt(j);
        } catch (Exception e) {
            // A fresh array drops any rows already copied before the failure, so the defaults are
            // never mixed with partial config values.
            numbers = new int[3][2];
            //default values
            numbers[0][0] = 30;
            numbers[0][1] = 4;
            numbers[1][0] = 120;
            numbers[1][1] = 8;
            numbers[2][0] = 1440;
            numbers[2][1] = 12;
        }
        return numbers;
    }

    /**
     * Examples: 45 gives "45 Minutes", 60 gives "1 Hour", 120 gives "2 Hours", and 90 gives "1.5
     * Hours". The decimal separator follows the default locale.
     */
    public static String convertMinutesToTime(int minutes) {
        if (minutes < 60) return minutes + " Minutes";
        else if (minutes == 60) return "1 Hour";
        else if (minutes % 60 == 0) return (minutes / 60) + " Hours";
        else return String.format("%.1f", minutes / 60.0) + " Hours";
    }

    public static boolean isExternalPaymentsEnabled() //return true if any one of 3 payments is enabled
    {
        // Each provider is checked independently. Any single non-empty purchase URL enables
        // external payments.
        boolean external_payments = false;
        if (AppConfig.getString("bitcoin_purchase_url", "") != null && AppConfig.getString("bitcoin_purchase_url", "").length() > 0)
            external_payments = true;
        if (AppConfig.getString("stripe_purchase_url", "") != null && AppConfig.getString("stripe_purchase_url", "").length() > 0)
            external_payments = true;
        if (AppConfig.getString("paypal_purchase_url", "") != null && AppConfig.getString("paypal_purchase_url", "").length() > 0)
            external_payments = true;
        return external_payments;
    }

    public static JSONArray getExternalPaymentPlan() {
        // The later checks overwrite earlier ones, so when several URLs are set, the paypal plans
        // win, then stripe, then bitcoin. If no URL is set the result is null.
        JSONArray subscription = null;
        if (AppConfig.getString("bitcoin_purchase_url", "") != null && AppConfig.getString("bitcoin_purchase_url", "").length() > 0)
            subscription = AppConfig.getJSArray("bitcoin_purchase_plans", null);
        if (AppConfig.getString("stripe_purchase_url", "") != null && AppConfig.getString("stripe_purchase_url", "").length() > 0)
            subscription = AppConfig.getJSArray("stripe_purchase_plans", null);
        if (AppConfig.getString("paypal_purchase_url", "") != null && AppConfig.getString("paypal_purchase_url", "").length() > 0)
            subscription = AppConfig.getJSArray("paypal_purchase_plans", null);
        return subscription;
    }

    public static String getExternalPurchaseURL() {
        // Uses the same override order as getExternalPaymentPlan, so the returned URL matches the
        // plan list. If none is set the result is an empty string.
        String purchase_url = "";
        if (AppConfig.getString("bitcoin_purchase_url", "") != null && AppConfig.getString("bitcoin_purchase_url", "").length() > 0)
            purchase_url = AppConfig.getString("bitcoin_purchase_url", "");
        if (AppConfig.getString("stripe_purchase_url", "") != null && AppConfig.getString("stripe_purchase_url", "").length() > 0)
            purchase_url = AppConfig.getString("stripe_purchase_url", "");
        if (AppConfig.getString("paypal_purchase_url", "") != null && AppConfig.getString("paypal_purchase_url", "").length() > 0)
            purchase_url = AppConfig.getString("paypal_purchase_url", "");
        return purchase_url;
    }

    public static boolean isInhouseBannerEnabled() {
        return AppConfig.getString("inhouse_banner_config", "") != null && AppConfig.getString("inhouse_banner_config", "").length() > 0;
    }

    public static HashMap<String, String> getInhouseBannerConfig(SharedPreferences sharedPrefs) {
        HashMap<String, String> bundle = new HashMap<>();
        JSONArray banners = null;
        if (isInhouseBannerEnabled())
            banners = AppConfig.getJSArray("inhouse_banner_config", null);
        // The stored index is used only while it is inside the array, otherwise display wraps to
        // the first banner. For example, with three banners and a stored 2, banner 2 is shown and
        // 3 is saved. The next call sees 3, which is not below 3, so it shows banner 0 and saves
        // 1.
        int counter = 0;
        int last_feature_index = sharedPrefs.getInt("last_inhouse_banner_index", 0);
        if (last_feature_index < banners.length())
            counter = last_feature_index;

        // A missing field stops filling at that key. Keys already put stay in the returned map.
        try {
            bundle.put("logo", banners.getJSONObject(counter).getString("logo"));
            bundle.put("title", banners.getJSONObject(counter).getString("title"));
            bundle.put("description", banners.getJSONObject(counter).getString("description"));
            bundle.put("store", banners.getJSONObject(counter).getString("store"));
        } catch (Exception e) {
        }
        // The index advances even when reading failed, so a bad entry is skipped on the next call.
        counter++;
        sharedPrefs.edit().putInt("last_inhouse_banner_index", counter).apply();
        return bundle;
    }

    public static boolean isDirectDownload(String appName_app_ver) {
        // Substring test, so any app/version string containing "corp" anywhere qualifies.
        if (appName_app_ver.contains("corp")) return true;
        else return false;
    }

    public static boolean canShowGeoIPOnConnect() {
        if (!AppConfig.getString("geoip_url_after_connect", "").equalsIgnoreCase("")) return true;
        else return false;
    }

    public static String getAppId(Context context) {
        // The string resource is found by its name in the app's own package. getString throws if
        // that name does not exist, since the lookup then returns 0.
        return context.getResources().getString(getStringId(context, "product_short_code", context.getPackageName()));
    }

    public static boolean canShowGeoIPOnDisconnect() {
        if (!AppConfig.getString("geoip_url_after_disconnect", "").equalsIgnoreCase(""))
            return true;
        else return false;
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        // No connectivity service or no active network gives false. A network that is still
        // connecting counts as connected.
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * These lookups resolve resources by name at runtime and return 0 when the name is absent from
     * the given package.
     */
    public static int getResId(final Context context, final String resIdName, final String resId_packageName) {
        return context.getResources().getIdentifier(resIdName, "id", resId_packageName);
    }

    public static int getStringId(final Context context, final String resIdName, final String resId_packageName) {
        return context.getResources().getIdentifier(resIdName, "string", resId_packageName);
    }

    public static int getImageResource(final Context context, final String resIdName, final String resId_packageName) {
        return context.getResources().getIdentifier(resIdName, "drawable", resId_packageName);
    }

    public static int getColorResource(final Context context, final String resIdName, final String resId_packageName) {
        // The color id comes from the same name lookup, then the color value is read, so a missing
        // name makes the read fail.
        int id = context.getResources().getIdentifier(resIdName, "color", resId_packageName);
        return context.getResources().getColor(id);
    }

    public static int getAnimResource(final Context context, final String resIdName, final String resId_packageName) {
        return context.getResources().getIdentifier(resIdName, "anim", resId_packageName);
    }

    public static int getRawID(final Context context, final String resIdName, final String resId_packageName) {
        return context.getResources().getIdentifier(resIdName, "raw", resId_packageName);
    }

    public static String getHost(String urlString) {
        try {
            return HttpUrl.parse(urlString).host();
        } catch (Exception ex) {
            return "error";
        }
    }

    public static String getFaviconURL(String host, boolean clearbit) {

        String faviconUrl;
        // The argument is expected to be a full URL and is reduced to its host here. A failed
        // parse puts "error" into the URL.
        host = getHost(host);

        // Chooses between a third-party logo service keyed by host and the site's own favicon
        // path.
        if (clearbit) {
            faviconUrl = "http://logo.clearbit.com/" + host;
        } else {
            faviconUrl = "http://" + host + "/favicon.ico";
        }
        return faviconUrl;
    }

    public static String secondsToHHMMFormat(long seconds) {
        // Seconds are truncated to whole minutes, then split into hours and leftover minutes. For
        // example, 3725 seconds gives 62 minutes, which is 1 hour and 2 minutes, so the result is
        // "01h:02m".
        int totalMinutes = (int) seconds / 60;

        int hours = totalMinutes / 60; // total hours
        int minutes = totalMinutes - (hours * 60); // leftover minutes

        String time = String.format(Locale.ENGLISH, "%02dh:%02dm", hours, minutes);
        // Above 99 hours a three-digit hour field is used, so 360000 seconds gives "100h:00m".
        if (hours > 99) {
            time = String.format(Locale.ENGLISH, "%03dh:%02dm", hours, minutes);
        }
        return time;
    }

    /**
     * Method used to set the listview height dynamically, instead of scroll in only a predefined portion of the layout
     * @param listView - Adapter view
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Rows are measured against the list's current width. The list must be laid out before
        // this call, or that width will be 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the recycled view, so the adapter may reuse
            // one instance across all measurements.
            listItem = listAdapter.getView(i, listItem, listView);
            // A freshly inflated first row may have no layout params, and measuring it would then
            // fail. Setting them once is enough when the view is reused.
            if (i == 0) listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one. For example, three 50px rows with
        // 2px dividers give 154.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

}
