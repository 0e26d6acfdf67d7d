/*
 * Part of the engine stand-in (see Engine): routes ActAPI's native methods to Engine. Registered
 * for every Robolectric run in robolectric.properties; EngineResetter starts the engine afresh
 * after each test.
 */
package stubs.engine;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.IActEventHandler;
import com.weltadex.dash.actclient.IActGenericAlertHandler;
import com.weltadex.dash.actclient.IActNewReleaseAlertHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native ActAPI method becomes a static read or write of an Engine field, or a call into
 * Engine, so a setter and its getter meet in the same field, as setUserName and getUserName do
 * through Engine.userName. Of these calls, only the URL cache ones take Engine's class lock, the
 * lock that registration through LocalServer also takes. changeAccelerator sets the current region
 * and sets back to 0 the counter that actTryAlternateServer raises and getAltIPCounter reads.
 * getAdminPort and getProxyPort both give the first local port, or 0 while Engine has no server.
 */
@Implements(ActAPI.class)
public class ShadowActAPI {

    @Implementation
    protected static void actPrepare(int whichApi) {
        Engine.clientType = whichApi;
        Engine.prepared = true;
    }

    @Implementation
    protected static void initializeActClient(String filesDir, String productCode) {
        Engine.init(filesDir, productCode);
    }

    @Implementation
    protected static void actStart() {
        Engine.started = true;
    }

    @Implementation
    protected static void actStop() {
        Engine.started = false;
    }

    @Implementation
    protected static boolean actIsInited() {
        return Engine.inited;
    }

    @Implementation
    protected static void startProxy() {
        Engine.runProxy();
    }

    @Implementation
    protected static void stopProxy() {
        Engine.stopProxy();
    }

    @Implementation
    protected static void reachabilityChanged(int network, String ssid) {
        Engine.network = network;
    }

    @Implementation
    protected static void actSetDeviceId(String devId) {
        Engine.deviceId = devId;
    }

    @Implementation
    protected static void actSetProductCode(String code) {
        Engine.productCode = code;
    }

    @Implementation
    protected static void setDeviceInfo(String os, String version, String model) {
        Engine.deviceInfo = os + " " + version + " " + model;
    }

    @Implementation
    protected static void setAppId(String appId) {
        Engine.appId = appId;
    }

    @Implementation
    protected static void setAdId(String adId) {
        Engine.adId = adId;
    }

    @Implementation
    protected static void setUserName(String userName) {
        Engine.userName = userName;
    }

    @Implementation
    protected static String getUserName() {
        return Engine.userName;
    }

    @Implementation
    protected static void setRegistered() {
        Engine.registered = true;
    }

    @Implementation
    protected static boolean isRegistered() {
        return Engine.registered;
    }

    @Implementation
    protected static void setActEventHandler(IActEventHandler handler) {
        Engine.eventHandler = handler;
    }

    @Implementation
    protected static void setGenericAlertHandler(IActGenericAlertHandler handler) {
        Engine.alertHandler = handler;
    }

    @Implementation
    protected static void setNewReleaseAlertHandler(IActNewReleaseAlertHandler handler) {
        Engine.releaseHandler = handler;
    }

    @Implementation
    protected static void actClientEnableAnalytics() {
        Engine.analyticsEnabled = true;
    }

    @Implementation
    protected static void actSetControlPlane(String controlPlane) {
        Engine.controlPlane = controlPlane;
    }

    @Implementation
    protected static String actGetControlPlane() {
        return Engine.controlPlane();
    }

    @Implementation
    protected static int getAdminPort() {
        return Engine.server == null ? 0 : Engine.server.port;
    }

    @Implementation
    protected static int getProxyPort() {
        return Engine.server == null ? 0 : Engine.server.port;
    }

    // ---- regions ----

    @Implementation
    protected static String[] getAccelerators() {
        return Engine.hosts.clone();
    }

    @Implementation
    protected static String[] getAcceleratorLabels() {
        return Engine.labels.clone();
    }

    @Implementation
    protected static void changeAccelerator(String host) {
        Engine.currentRegion = host;
        Engine.alternateServer = 0;
    }

    @Implementation
    protected static String getCurAccelerator() {
        return Engine.currentRegion;
    }

    @Implementation
    protected static void actTryAlternateServer() {
        Engine.alternateServer++;
    }

    @Implementation
    protected static int getAltIPCounter() {
        return Engine.alternateServer;
    }

    @Implementation
    protected static void actSetMaxAccelsToShotgun(int numAccels) {
        Engine.maxAccelsToShotgun = numAccels;
    }

    @Implementation
    protected static void actSetUseControllerAccelIps(int use) {
        Engine.useControllerIps = use != 0;
    }

    @Implementation
    protected static int getTimeRemainingForShotgunConnect() {
        return Engine.SHOTGUN_CONNECT_SECONDS;
    }

    @Implementation
    protected static boolean getAcceleration() {
        return Engine.acceleration;
    }

    @Implementation
    protected static void setAcceleration(boolean enable) {
        Engine.acceleration = enable;
    }

    @Implementation
    protected static boolean isVpnConnected() {
        return Engine.vpnConnected;
    }

    // ---- licence ----

    @Implementation
    protected static void setLicense(ActLicense license) {
        Engine.setLicense(license);
    }

    @Implementation
    protected static void getLicense(ActLicense license) {
        Engine.getLicense(license);
    }

    @Implementation
    protected static int getLicenseState() {
        return Engine.effectiveLicenseState();
    }

    @Implementation
    protected static void updateLicenseNow() {
        Engine.updateLicenseNow();
    }

    @Implementation
    protected static boolean isSponsored() {
        return Engine.effectiveLicenseState() == ActLicense.LICENSE_STATE_SPONSOR;
    }

    @Implementation
    protected static boolean isLicenseUnknown() {
        return Engine.effectiveLicenseState() == ActLicense.LICENSE_STATE_UNKNOWN;
    }

    @Implementation
    protected static boolean isRegionPaywall(String ispName) {
        return false;
    }

    // ---- ad blocking and the proxy's cache ----

    @Implementation
    protected static void actSetAdBlock(boolean on) {
        Engine.adBlock = on;
    }

    @Implementation
    protected static int actSetAdBlockArray(String[] domains, int groupId) {
        return Engine.setAdBlockHosts(domains, groupId);
    }

    @Implementation
    protected static String actGetAdBlockStats() {
        return Engine.adBlockStats();
    }

    @Implementation
    protected static void proxyURLCachePut(String key, String value) {
        synchronized (Engine.class) {
            Engine.urlCache.put(key, value);
        }
    }

    @Implementation
    protected static String proxyURLCacheGet(String key, int onlyWhenValid) {
        synchronized (Engine.class) {
            return Engine.urlCache.get(key);
        }
    }
}
