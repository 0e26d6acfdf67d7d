/*
 * Full-screen activity that shows one ad by handing it to a view controller picked from the ad's
 * type. onCreate reads the ad, placement id, catalog frame params and UiComponents JSON from the
 * intent. It takes shared dependencies from DependencyHolder and ActivityDependencyHolder, builds
 * the controller and asks it for its root layout. After that, lifecycle, focus, configuration,
 * back, permission and activity-result events are forwarded to the controller. If dependencies are
 * missing or the ad type is null, the activity finishes without a controller, which is why most
 * forwarding methods check viewController for null.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.draratix.android.sdk.api.data.Ad;
import com.draratix.android.sdk.api.data.UiComponents;
import com.draratix.android.sdk.core.DependencyHolder;
import com.draratix.android.sdk.preload.MraidPreloadedWebView;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.MraidJSInterface;
import com.draratix.android.sdk.utility.OfferJSInterface;

import org.json.JSONException;

public class DraraTixOfferViewerActivity extends Activity implements DraraTixBaseViewController.OrientationRequester {
    /**
     * These are intent extra keys. Senders must use these same constants, because the strings are
     * matched exactly.
     */
    public static final String OFFER_KEY = "&%&hyprmx_offerkey()*";
    public static final String PLACEMENT_KEY = "&%&hyprmx_placementkey()*";
    public static final String PLACEMENT_ID_KEY = "&%&hyprmx_placement_id_key()*";
    public static final String CATALOG_FRAME_PARAMS = "&%&catalog_frame_params()*";
    public static final String UI_COMPONENTS_KEY = "&%&hyprmx_ui_components_key()*";

    /**
     * These are request codes for requestPermissions. SaveImageDialogListener uses 1 for storing
     * an MRAID picture, and the code comes back unchanged in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_MRAID_STORE_PICTURE = 1;
    public static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_CAMERA = 2;

    /**
     * Built once in onCreate; stays null when onCreate finishes early.
     */
    @Nullable DraraTixBaseViewController viewController;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DraraTixLog.d("onCreate");
        overridePendingTransition(0, 0); // Disable default enter/exit animations

        // The dependency holders are shared singletons. When they hold no listener, the ad cannot
        // report its result, so the activity closes before building anything.
        if (ActivityDependencyHolder.INSTANCE.getActivityResultListener() == null) {
            DraraTixLog.w("Cancelling ad. Cannot recreate DraraTixOfferViewerActivity.");
            finish();
            return;
        }
        if (DependencyHolder.INSTANCE.getEventController() == null || DependencyHolder.INSTANCE.getClientErrorController() == null) {
            DraraTixLog.w("Cancelling ad. Unexpected state.");
            finish();
            return;
        }

        // Hides the system bars in sticky immersive mode. onWindowFocusChanged applies the same
        // flags again whenever focus returns.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        final Ad ad = (Ad) getIntent().getSerializableExtra(OFFER_KEY);
        getIntent().getStringExtra(PLACEMENT_KEY);
        // A missing extra gives placement id 0.
        final long placementId = getIntent().getLongExtra(PLACEMENT_ID_KEY, 0L);
        final String catalogFrameParams = getIntent().getStringExtra(CATALOG_FRAME_PARAMS);

        final String uiComponentsJson = getIntent().getStringExtra(UI_COMPONENTS_KEY);
        // Stays null if the JSON cannot be parsed, and the controllers then receive null.
        UiComponents uiComponents = null;
        try {
            uiComponents = UiComponents.fromJson(uiComponentsJson);
        } catch (JSONException e) {
            DraraTixLog.e("Error parsing UiComponents.");
        }

        if (viewController == null) {
            try {
                // A null type throws here, so the catch below ends the session the same way as
                // when a controller constructor throws IllegalStateException.
                if (ad.type == null) {
                    throw new IllegalStateException("Ad type null");
                }
                // Types are matched exactly. web_traffic, vast_video and mraid each get their own
                // controller, and any other string falls through to DraraTixOfferWebViewController.
                if (ad.type.equals("web_traffic")) {
                    viewController = new DraraTixWebTrafficViewController(
                            this, savedInstanceState, ad, this, DependencyHolder.INSTANCE.getEventController(),
                            ActivityDependencyHolder.INSTANCE.getWebView(this), ActivityDependencyHolder.INSTANCE.getHandler(),
                            ActivityDependencyHolder.INSTANCE.getOfferJSInterface(), ActivityDependencyHolder.INSTANCE.getWebViewClient(),
                            DependencyHolder.INSTANCE.getClientErrorController(), ActivityDependencyHolder.INSTANCE.getActivityResultListener(),
                            placementId, catalogFrameParams, uiComponents);
                } else if (ad.type.equals("vast_video")) {
                    viewController = new DraraTixVastViewController(
                            this, savedInstanceState, ad, DependencyHolder.INSTANCE.getEventController(), DependencyHolder.INSTANCE.getCacheManager(),
                            ActivityDependencyHolder.INSTANCE.getHandler(), this, DependencyHolder.INSTANCE.getClientErrorController(),
                            ActivityDependencyHolder.INSTANCE.getActivityResultListener(), placementId, catalogFrameParams);
                } else if (ad.type.equals("mraid")) {
                    // Looks up a web view preloaded for this placement. Null means none is ready,
                    // so a fresh DraraTixWebView and the shared JS interfaces are used instead.
                    DraraTixWebView webView = DependencyHolder.INSTANCE.getMraidPreloadManager().getMraidPreloadedWebView(placementId);
                    OfferJSInterface offerJSInterface;
                    MraidJSInterface mraidJSInterface;
                    if (webView == null) {
                        DraraTixLog.d("Displaying NON preloaded mraid offer.");
                        // The static display type is set before the controller is built and is
                        // also passed to its constructor.
                        DraraTixMraidViewController.mraidDisplayType = DraraTixMraidViewController.MraidDisplayType.NON_PRELOADED_DISPLAYED;
                        webView = new DraraTixWebView(this);
                        offerJSInterface = ActivityDependencyHolder.INSTANCE.getOfferJSInterface();
                        mraidJSInterface = ActivityDependencyHolder.INSTANCE.getMraidJSInterface();
                    } else {
                        DraraTixLog.d("Displaying preloaded mraid offer.");
                        DraraTixMraidViewController.mraidDisplayType = DraraTixMraidViewController.MraidDisplayType.PRELOADED_DISPLAYED;
                        // The cast relies on the preload manager returning MraidPreloadedWebView
                        // instances. The JS interfaces are taken from that web view rather than
                        // from ActivityDependencyHolder.
                        offerJSInterface = ((MraidPreloadedWebView) webView).getOfferJSInterface();
                        mraidJSInterface = ((MraidPreloadedWebView) webView).getMraidJSInterface();
                    }
                    viewController = new DraraTixMraidViewController(
                            this, savedInstanceState, ad, this, webView, ActivityDependencyHolder.INSTANCE.getHandler(),
                            offerJSInterface, mraidJSInterface, ActivityDependencyHolder.INSTANCE.getWebViewClient(),
                            DraraTixMraidViewController.mraidDisplayType, DependencyHolder.INSTANCE.getClientErrorController(),
                            ActivityDependencyHolder.INSTANCE.getActivityResultListener(), placementId, catalogFrameParams, uiComponents);
                } else {
                    viewController = new DraraTixOfferWebViewController(
                            this, savedInstanceState, ad, this, ActivityDependencyHolder.INSTANCE.getWebView(this),
                            ActivityDependencyHolder.INSTANCE.getHandler(), ActivityDependencyHolder.INSTANCE.getOfferJSInterface(),
                            ActivityDependencyHolder.INSTANCE.getWebViewClient(), DependencyHolder.INSTANCE.getClientErrorController(),
                            ActivityDependencyHolder.INSTANCE.getActivityResultListener(), placementId, catalogFrameParams, uiComponents);
                }
            } catch (IllegalStateException e) {
                // Send the dismissed signal to complete the session.
                ActivityDependencyHolder.INSTANCE.getActivityResultListener().onAdDismissed(false);
                finish();
                return;
            }
        }
        // This runs only when a controller exists, since every path that leaves it null returns
        // first.
        viewController.createRootLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (viewController != null) {
            // The bundle filled here returns as savedInstanceState in onCreate, which passes it to
            // the new controller's constructor.
            viewController.onCreate(outState); // Let the view controller store its state
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        DraraTixLog.d("onResume");
        super.onResume();
        if (viewController != null) {
            viewController.onResume();
        }
    }

    @Override
    protected void onPause() {
        DraraTixLog.d("onPause");
        if (viewController != null) {
            viewController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        DraraTixLog.d("onStop");
        if (viewController != null) {
            // Activity callbacks map onto differently named controller methods: onStop calls
            // onAdClosed, onDestroy calls onDismiss2, and back calls onStop.
            viewController.onAdClosed();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DraraTixLog.d("onDestroy");
        if (viewController != null) {
            viewController.onDismiss2();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back does not close the activity by itself; the
        // controller's onStop decides what happens.
        if (viewController != null) {
            viewController.onStop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (viewController != null) {
                // The controller's onStart runs on each focus gain and on each configuration
                // change the activity handles itself, not only once.
                viewController.onStart();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (viewController != null) {
            viewController.onStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // A grant calls onOrientationChanged with the request code. A denial, or an empty result
        // when the request was interrupted, calls onVisibilityChanged.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            viewController.onOrientationChanged(requestCode);
        }
        else {
            viewController.onVisibilityChanged(requestCode);
        }
    }

    @Override
    public void onSetRequestedOrientation(int requestedOrientation) {
        // Lets controllers set the screen orientation through the OrientationRequester interface.
        setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent intent) {
        if (viewController != null) {
            viewController.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
