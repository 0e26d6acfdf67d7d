/*
 * Adapts MoPub banner ads to the EvriRia custom banner flow, keeping one shared provider for the
 * whole process. getInstance builds that provider and runs initNewInstance on the first call, and
 * on later calls it refreshes it with initExistingInstance. initializePartnerAd starts the MoPub
 * SDK with the configured ad unit. For each request, configureRequest clears three status flags,
 * loadPartnerAd builds and loads the view on the main thread, and MoPubListener sets the flags
 * that the status checks report. Both failure and termination go through cleanupAd, which destroys
 * the view on the main thread.
 */
package com.evriria.sdk.adapter.asmopubsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.adapter.AbstractCustomBannerProvider;
import com.evriria.sdk.utils.EvriRiaLog;
import com.evriria.sdk.utils.ReflectionUtils;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Properties;

import org.json.JSONException;

public class ASMoPubSdkBannerProvider extends AbstractCustomBannerProvider {

    private static final String LOG_TAG = "com.evriria.sdk.adapter.asmopubsdk.ASMoPubSdkBannerProvider";
    /**
     * Lock that guards creation of the shared instance in getInstance.
     */
    private static final Object monitor = new Object();
    private static final String MOPUB_SDK_CLASS = "com.mopub.common.MoPub";
    /**
     * The shared provider. Once set it is never cleared in this class, so later calls reuse it
     * with fresh properties. volatile, so the unlocked read in getInstance sees it fully
     * constructed.
     */
    private static volatile ASMoPubSdkBannerProvider instance = null;
    private MoPubView moPubView = null;
    private String adUnitId = null;
    /**
     * These three flags are set only by MoPubListener callbacks and are reset to false at the
     * start of every request.
     */
    private boolean adLoaded = false;
    private boolean adFailed = false;
    /**
     * True only when the failure code is one of the three connection-related codes checked in
     * onBannerFailed.
     */
    private boolean adLoadedFailedDueToConectionError = false;

    private ASMoPubSdkBannerProvider() {
        super("MoPubSdk", 6000L);
    }

    public static ASMoPubSdkBannerProvider getInstance(Properties props) throws JSONException {
        // This check runs on every call, before the instance is read or created.
        checkDependency("com.mopub.mobileads.MoPubView");

        // The field is read once into a local, so the unlocked path and the return use the same
        // reference.
        ASMoPubSdkBannerProvider localInstance = instance;

        if (localInstance == null) {
            synchronized (monitor) {
                // Re-read under the lock because another thread may have created the instance
                // between the first check and entering the monitor; without this a second provider
                // would be built.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new ASMoPubSdkBannerProvider();
                    instance = localInstance;
                    // Initialize only once by a new instance
                    localInstance.initNewInstance(props);
                } else {
                    // Update the credentials and other values with new adapter config from the call.
                    localInstance.initExistingInstance(props);
                }
            }
        } else {
            // Update the credentials and other values with new adapter config from the call.
            localInstance.initExistingInstance(props);
        }
        return localInstance;
    }

    @Override
    protected void initializePartnerAd() throws JSONException {
        // A reflection lookup means that when the MoPub library is absent, setup is skipped with
        // an info log.
        if (!ReflectionUtils.canFindClass(MOPUB_SDK_CLASS)) {
            EvriRiaLog.i(
                LOG_TAG,
                "Cannot initialize MoPub SDK because its libraries were not included, or Proguard was not configured properly");
            return;
        }

        if (getContext() == null) {
            EvriRiaLog.d(LOG_TAG, "Cannot initialize MoPub sdk with null context.");
            return;
        }

        // The same MoPubAdUnit property later used to load the banner also seeds SDK
        // initialization; a null or empty value skips it.
        String initialAdunit = this.getProperty("MoPubAdUnit", true);
        if (TextUtils.isEmpty(initialAdunit)) {
            EvriRiaLog.d(LOG_TAG, "AdUnit used to initialize MoPub is empty.Skipping to next set of credentials.");
            return;
        }
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(initialAdunit).build();
        // The completion callback is empty, so nothing here waits for initialization to finish.
        MoPub.initializeSdk(
            getContext(),
            sdkConfiguration,
            new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {

                }
            }
        );
    }

    @Override
    protected void configureRequest(Properties props) {
        super.configureRequest(props);
        // Clearing the flags before each request keeps a previous request's outcome from being
        // reported for the new one.
        this.adLoaded = false;
        this.adFailed = false;
        this.adLoadedFailedDueToConectionError = false;
    }

    @Override
    protected boolean hasPartnerAdLoaded() {
        return this.adLoaded;
    }

    @Override
    protected boolean hasPartnerAdFailedToLoad() {
        return this.adFailed;
    }

    protected void loadPartnerAd() {
        try {
            // The ad unit is read on every load. On JSONException the method returns with no flag
            // set, so the request reports neither loaded nor failed.
            adUnitId = getProperty("MoPubAdUnit", true);
        } catch (JSONException e) {
            EvriRiaLog.w(LOG_TAG, "Error getting MoPub Ad Unit: " + e.getMessage());
            return;
        }

        // View creation, attachment and loading are posted to the main looper because Android
        // views must be built and touched on the UI thread. The method returns before any load
        // result, and results arrive later through MoPubListener.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                moPubView = new MoPubView(getContext());
                moPubView.setAdUnitId(adUnitId);
                moPubView.setBannerAdListener(new MoPubListener());

                // Force MoPub's ad view to fill it's ad view parent's width and height.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // viewGroup comes from the base class. The view is attached before loadAd is
                // called.
                viewGroup.addView(moPubView, layoutParams);

                moPubView.loadAd();
            }
        });

    }

    /**
     * Lets callers tell a connectivity failure apart from other load failures.
     */
    public boolean hasPartnerAdLoadFailedDueToConnectionError() {
        return adLoadedFailedDueToConectionError;
    }

    protected void terminatePartnerAd() {
        cleanupAd();
    }

    protected void cleanupAd() {
        // The outer check avoids posting when there is no view. The inner check is still needed
        // because two queued cleanups, for example one after a failure and one at termination, run
        // one after another, and the second must not touch a view that is already destroyed and
        // nulled.
        if (moPubView != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (moPubView != null) {
                        moPubView.destroy();
                        moPubView = null;
                    }
                }
            });
        }
    }

    private class MoPubListener implements MoPubView.BannerAdListener {

        @Override
        public void onBannerLoaded(MoPubView moPubView) {
            EvriRiaLog.d(LOG_TAG, "onBannerLoaded");
            adLoaded = true;
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
            // Example: NO_CONNECTION sets both adFailed and the connection flag, while any other
            // code sets only adFailed.
            EvriRiaLog.d(LOG_TAG, "onBannerFailed: " + moPubErrorCode.toString());
            adFailed = true;
            if (MoPubErrorCode.NETWORK_INVALID_STATE == moPubErrorCode ||
                MoPubErrorCode.NO_CONNECTION == moPubErrorCode ||
                MoPubErrorCode.NETWORK_TIMEOUT == moPubErrorCode) {
                adLoadedFailedDueToConectionError = true;
            }
            // The failed view is destroyed on the main thread before the next request.
            cleanupAd();
        }

        @Override
        public void onBannerClicked(MoPubView moPubView) {
            EvriRiaLog.v(LOG_TAG, "Partner's ad clicked");
            onEvriRiaEvent(EvriRiaEvent.AD_CLICKED, null);
        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {
            EvriRiaLog.v(LOG_TAG, "Partner's ad expanded");
            // Expansion has no EvriRia counterpart, so it is forwarded as an unsupported event,
            // while collapse maps to AD_DISMISSED.
            onUnsupportedPartnerEvent("onBannerExpanded");
        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {
            EvriRiaLog.v(LOG_TAG, "Partner's ad collapsed");
            onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);
        }

    }

}
