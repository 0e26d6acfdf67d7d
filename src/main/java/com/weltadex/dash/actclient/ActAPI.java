/*
 * Java front end to a native client library. A static block loads two shared libraries when the
 * class is first used; after that, most members are native declarations that callers use directly.
 * The few Java methods wrap that library. init and actAPIInit pass the data directory and a
 * product code or SDK token to native setup, and actAPIInit then derives the admin and proxy ports
 * from the native proxy port. The proxy helpers forward to the ActProxySettings singleton, and
 * startVpn gets a prepare intent from ActVpnService and, when one is needed, sends it through the
 * host activity.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;

public class ActAPI {
    /**
     * NUM_CLIENT_TYPES is kept last so that its ordinal, 4, equals the number of client types
     * declared before it.
     */
    public static enum ACT_CLIENT_TYPE {
        CLIENT_TYPE_DASHVPN,
        CLIENT_TYPE_CORP,
        CLIENT_TYPE_ACCEL_DEBUG,
        CLIENT_TYPE_FREEVPN,

        NUM_CLIENT_TYPES
    };

    /**
     * actAPIInit sets proxy ports only for ACT_API_MODE_PROXY and ACT_API_MODE_ALL; VPN and
     * UNKNOWN leave them untouched.
     */
    public static enum ACT_API_MODE
    {
        ACT_API_MODE_UNKNOWN,
        ACT_API_MODE_PROXY,
        ACT_API_MODE_VPN,
        ACT_API_MODE_ALL,
    };

	/* Load the library */

    static {
        // Both libraries load once, in this order, when the class is initialised, so every native
        // method below is bound before any call reaches it; a library that cannot be found makes
        // initialisation fail with UnsatisfiedLinkError.
        System.loadLibrary("native");
        System.loadLibrary("actclient");
    }

    /**
     * ActProxyService calls this from onCreate, after actPrepare and, on newer Android, after the
     * device id is set.
     */
    public static void init(String filesDir, String productCode)
    {
        Log.e("ActAPI", "init, data path:" + filesDir + ", appId:" + productCode);
        initializeActClient(filesDir, productCode);
    }

    /**
     * Added to the token-derived base port: the admin port is base plus 10 and the native proxy
     * port is base plus 50.
     */
    static final int SDK_PROXY_PORT_OFFSET = 50;
    static final int SDK_ADMIN_PORT_OFFSET = 10;

    public static void actAPIInit(String filesDir, String sdkToken, ACT_API_MODE startMode)
    {
        Log.e("ActAPI", "actAPIInit, data path:" + filesDir + ", start mode:" + startMode);
        // Native setup runs first, so getProxyPort below reads the port as it stands after setup.
        actAPIInitNative(filesDir, sdkToken);

        int port_offset = getProxyPort();
        // The remainder keeps the sign of hashCode, so it lies in -999..999 and can lower the
        // base. Example: if getProxyPort gave 8080 and the token hashed to 123456, the base is
        // 8536, the admin port 8546, the native proxy port 8586, and ActProxySettings gets 8536; a
        // hash of -123456 gives a base of 7624 instead.
        port_offset  += sdkToken.hashCode() % 1000;

        // The admin port is set in every mode; only the proxy ports depend on startMode.
        setAdminPort(port_offset + SDK_ADMIN_PORT_OFFSET);

        if (startMode == ACT_API_MODE.ACT_API_MODE_PROXY || startMode == ACT_API_MODE.ACT_API_MODE_ALL) {
            setProxyPort(port_offset + SDK_PROXY_PORT_OFFSET);
            ActProxySettings.getInstance().setProxyPort(port_offset);
        }
    }

    /**
     * Thin wrappers; the result and all proxy state belong to the ActProxySettings singleton.
     */
    public static boolean setProxy(Context bCtx)
    {
        return ActProxySettings.getInstance().setProxy(bCtx);
    }

    public static boolean resetProxy(Context bCtx)
    {
        return ActProxySettings.getInstance().resetProxy(bCtx);
    }

    /**
     * Both bypass helpers act on the same ActProxySettings singleton that setProxy and resetProxy
     * use.
     */
    public static void addBypassHostForProxy(String host)
    {
        ActProxySettings.getInstance().addBypassHost(host);
    }

    public static void clearBypassHosts()
    {
        ActProxySettings.getInstance().clearBypassHosts();
    }

    /**
     * Set the application class name of the application using the SDK.
     * eg: com.weltadex.dash.demo.MyApplication
     * @param appClassName Class name of the application
     */
    public static void setApplicationClass(String appClassName)
    {
        ActProxySettings.setApplicationClass(appClassName);
    }

    /**
     * Returns true when the VPN is already prepared (ActVpnService.startVPN gives null), when the
     * prepare intent is launched, or after the toast on Android older than API 14. It returns
     * false only when a prepare intent is needed but cannot be launched, because activity is null
     * or declares no onActivityResult.
     */
    public static boolean startVpn(Context context, final Activity activity, Class<?> serviceClass)
    {
        Log.i("ActAPI", "startVPN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent intent = ActVpnService.startVPN(context, serviceClass);
            // intent != null implies that VPN has not been prepared before,
            // i.e, VpnService.prepare checkbox not checked
            if (intent != null) {
                // A Context alone cannot start an activity for a result, so a prepare intent with
                // no activity ends the attempt.
                if (activity == null) {
                    Log.e("ActAPI", "No activity to show VPN permission dialog, cannot start VPN");
                    return false;
                }
                boolean isMethodFound = false;
                // getDeclaredMethods lists only methods declared in the activity's own class, so
                // an onActivityResult inherited from a superclass is not found and leads to the
                // dialog branch.
                Method[] methods = activity.getClass().getDeclaredMethods();
                for (Method m : methods) {
                    String methodName = m.getName();
                    if (methodName.equals("onActivityResult")) {
                        isMethodFound = true;
                        break;
                    }
                }
                if (isMethodFound) {
                    Log.e("ActAPI", "Found onActivityResult method in activity, starting the activity");
                    // The outcome reaches the host's onActivityResult with request code
                    // ACT_VPN_PREPARED (101) and is left for the host to act on; this method
                    // returns before the user answers.
                    activity.startActivityForResult(intent, ACT_VPN_PREPARED);
                    return true;
                }
                Log.e("ActAPI", "Could not find onActivityResult method in activity. Notifying user to implement it.");
                // The dialog is built on the UI thread through runOnUiThread. setCancelable(false)
                // makes the user press the OK button, which only dismisses it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setMessage("Failed to start VPN. You need to implement 'onActivityResult' in your activity class to handle VPN prepare callback. Refer Documentation.");
                        alert.setCancelable(false);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        alert.show();
                    }
                });
                return false;
            }
        } else {
            // Below API 14 no VpnService exists, so only a toast is shown and the method still
            // returns true.
            Toast.makeText(context, "Sorry, VPN Service is not available on this Android version", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public static void stopVPN()
    {
        ActVpnService.stopVPN();
    }

    protected static native void initializeActClient(String filesDir, String productCode);
    protected static native void actAPIInitNative(String filesDir, String sdkToken);
    protected native void loggerIncrease();
    protected native void loggerDecrease();
    public static native void setAdminPort(int port);
    public static native void setProxyPort(int port);
    protected static native void startProxy();
    protected static native void stopProxy();

    public static native boolean isSponsored();
    public static native boolean isRegistered();
    public static native boolean canLicenseConnect();
    public static native String actGetSdkProductCode(String status_page);
    public static native void fetchSDKProductCode(String str1);
    public static native String getFetchedSDKProductCode();
    public static native String actGetProductCodeFromSDKToken(String sdkToken);

    public static native String actCreateDeviceId(String deviceId, String prodCode);

    public static native void setRegistered();
    public static native void setAppId(String appId);
    public static native void setDeviceInfo(String os, String version, String model);
    public static native void setUserName(String userName);
    public static native void setAdId(String adId);
    /**
     * The native side calls back on these handler objects. ActAlertHandler implements the generic
     * and new-release interfaces and moves its dialogs onto the main thread itself.
     */
    public static native void setGenericAlertHandler(IActGenericAlertHandler handler);
    public static native void setNewReleaseAlertHandler(IActNewReleaseAlertHandler handler);
    public static native void setStatsUpdateHandler(IActStatsUpdateHandler handler);
    public static native void setActEventHandler(IActEventHandler handler);

    public static native void cacheHiatus(int type);
    public static native void cachePolicy(int prefetch);
    public static native void actSetVideoReducePolicy(int policy);
    public static native void actSetUseControllerAccelIps(int use);
    public static native void actSetMaxAccelsToShotgun(int numAccels);
    public static native void actSetSslAcceleration(boolean bOnOff);
    public static native void actSetDisableACAO(boolean bOnOff);

    public static native void actSetAdBlock(boolean bOnOff);
    public static native void actSetAdBlockFromURL(String file_path, int group_id);
    public static native int actSetAdBlockArray(String domain_array[], int group_id);
    public static native void actSetAdBlockJson(String json_data, int group_id);

    public static native String actGetAdBlockStats();

    public static native void actStart();
    public static native void actStartAddr(String p1);
    public static native void actStop();
    public static native boolean actIsInited();
    public static native void actSetControlPlane(String controlPlane);
    public static native String actGetControlPlane();
    public static native void actSetProductCode(String productCode);
    public static native String actGetRegisterUrl();
    public static native void actSetProxyPort(int proxyPort);
    public static native void actSetDeviceId(String devId);
    public static native void actSetUserName(String userName);
    public static native void actSetAccelerator(int index, String autoSelServices);
    public static native void actSetCachePolicy(int policy);
    public static native void actClientEnableAnalytics();
    public static native void actDomainPolicyListInit(String context);
    public static native void actSetEncryptPolicy(int policy);
    public static native void actSetAVScanPolicy(int policy);
    public static native void actSetSDKToken(String sdkToken);
    public static native void actPrepare(int which_api);
    public static native void actAPIPrepare();

    public static native void proxyURLCachePut(String hash_key, String value);
    public static native String proxyURLCacheGet(String hash_key, int onlyWhenValid);

    /**
     * network is one of the reachability constants below. ActProxyService sends NOT_REACHABLE with
     * a null ssid when there is no active network, and supplies an SSID only for Wi-Fi.
     */
    public static native void reachabilityChanged(int network, String ssid);

    public static native int secondsRemaining();
    public static native boolean isVpnConnected();
    public static native boolean isRegionPaywall(String isp_name);
    public static native int daysRemaining();
    public static native long bytesRemaining();
    public static native void checkLicense();
    /**
     * getLicense writes into the ActLicense passed in, and ActLicense reads the expiry from it
     * right after the call. setLicense takes a whole object, so ActLicense reads first when it
     * wants to change only one field.
     */
    public static native void getLicense(ActLicense licenseToFill);
    public static native void setLicense(ActLicense newType);

    public static native void setActConfig(ActConfig config);
    public static native void getActConfig(ActConfig config);
    public static native void updateConfig();

    public static native void updateLicenseNow();

    public static native void setCompress(boolean yes_no);
    public static native void setEncrypt(boolean yes_no);

    public static native String[] getAccelerators();
    public static native String[] getAcceleratorLabels();

    public static native String[] getServices();

    public static native boolean setService(String serviceUrl);

    public static native String getSelectedService();
    public static native String[] getUnblockMethods();
    public static native int setUnblockMethod(String unblockMethodName);
    public static native boolean getAcceleration();
    public static native void setAcceleration(boolean enable);
    public static native String getUserName();
    public static native boolean isLicenseUnknown();

    public static native void setSSLAcceleration(boolean yes_no);

    public static native void changeAccelerator(String autoSelServices);
    public static native String getCurAccelerator();
    public static native String getCurrentUnblockMethod();
    public static native void clearCache();
    public static native void clearCodec();
    public static native void clearPending();
    public static native int getAltIPCounter();
    public static native int getAltPortCounter();
    public static native int getMaxAltIPCounter();
    public static native int getMaxAltPortCounter();
    public static native int getDiagnosePercentComplete();
    public static native int getMaxTimeToDiagnose();

    public static native void setAltIPCounter(int ip_counter);
    public static native void setAltPortCounter(int port_counter);

    public static native void changeRegion(String autoSelServices, String pagename);

    public static native int getProxyPort();
    public static native int getAdminPort();
    public static native int getLicenseState();
    public static native int getTestAdFreeSeconds();
    public static native long aveMST();
    public static native void actTryAlternateServer();

    public static native int getTimeRemainingForShotgunConnect();

    /**
     * Values for reachabilityChanged's network argument. CONNECTIVITY_CHANGE is not a network
     * type: ActProxyService compares it with the "network" int extra to decide when to re-read
     * connectivity.
     */
    public static final int NOT_REACHABLE = 0;
    public static final int WIFI_REACHABLE = 1;
    public static final int WWAN_REACHABLE = 2;
    public static final int ETH_REACHABLE = 3;
    public static final int OTHER_REACHABLE = 4;
    public static final int CONNECTIVITY_CHANGE = 5;

    private static final String TAG = "ActAPI";

    /**
     * Request code passed to startActivityForResult in startVpn; the host's onActivityResult can
     * match on it.
     */
    public static final int ACT_VPN_PREPARED = 101;
}
