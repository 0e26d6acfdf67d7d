/*
 * Web view ad controller that adds a fallback connectivity check to its base class. When the
 * inherited networkCallback is not set and the controller is not finished, createRootLayout builds
 * a receiver for connectivity broadcasts. That receiver sets connectionLost when no network is
 * active. onResume registers the receiver and onPause unregisters it, with receiverRegistered
 * pairing the two calls across each resume and pause.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.analytics.ClientErrorControllerIf;
import com.draratix.android.sdk.api.data.Ad;
import com.draratix.android.sdk.api.data.UiComponents;
import com.draratix.android.sdk.presentation.ActivityResultListener;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.OfferJSInterface;
import com.draratix.android.sdk.utility.Utils;

public class DraraTixOfferWebViewController extends DraraTixBaseWebViewController {

    /**
     * Guards onPause, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered;
    @Nullable
    private IntentFilter connectivityFilter;
    @Nullable
    private BroadcastReceiver connectivityReceiver;

    DraraTixOfferWebViewController(@NonNull Activity activity, @Nullable Bundle savedInstanceState, @NonNull Ad ad, @NonNull DraraTixBaseViewController.OrientationRequester orientationRequester,
                                 @NonNull DraraTixWebView webView, @NonNull OfferViewerHandler handler, @NonNull OfferJSInterface offerJsInterface,
                                 @NonNull DraraTixWebViewClient webViewClient, @NonNull ClientErrorControllerIf clientErrorController, @NonNull ActivityResultListener activityResultListener,
                                 long placementId, @NonNull String catalogFrameParams, @NonNull UiComponents uiComponents) {
        super(activity, savedInstanceState, ad, orientationRequester, webView, handler, offerJsInterface, webViewClient, clientErrorController, activityResultListener, placementId, catalogFrameParams, uiComponents);
    }

    /**
     * The deprecation warning comes from CONNECTIVITY_ACTION and NetworkInfo, which are used
     * below.
     */
    @SuppressWarnings("deprecation")
    @Override
    void createRootLayout() {
        super.createRootLayout();
        // When networkCallback is set, the receiver is never created, so onResume and onPause skip
        // registration entirely.
        if (networkCallback != null || finished) {
            return;
        }
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        connectivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A null active network counts as disconnected, while a connecting network counts
                // as connected.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if (!isConnected) {
                    DraraTixLog.d("No internet connection detected.");
                    // connectionLost is only ever set to true here; this class never clears it
                    // when the network returns.
                    connectionLost = true;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.assertRunningOnMainThread();
        // Because registration requires the controller not to be finished, a finished controller
        // listens for nothing after resume.
        if (connectivityReceiver != null && !finished) {
            receiverRegistered = true;
            //noinspection ResultOfMethodCallIgnored
            activity.registerReceiver(connectivityReceiver, connectivityFilter);
        }
    }

    @Override
    protected void onPause() {
        // Both onResume and onPause assert the main thread, so receiverRegistered is only read and
        // written there.
        Utils.assertRunningOnMainThread();
        if (connectivityReceiver != null && receiverRegistered) {
            activity.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
        // super.onPause runs after unregistering, mirroring onResume, where super runs before
        // registering.
        super.onPause();
    }
}
