/*
 * Runs the shared part of a full-screen ad activity: it builds a black root layout, manages one
 * optional closable web view overlay opened from ad links, and reports reward and dismissal to an
 * ActivityResultListener. Subclasses supply the container view and the lifecycle hooks.
 * createRootLayout must run before addNewClosableWebView, because the overlay reuses
 * rootLayoutParams. Closing takes two steps: finishActivity sets a flag, onAdClosed reports only
 * when that flag is set, and onDismiss2 reports only if onAdClosed did not, then clears the state
 * held by ActivityDependencyHolder. Most methods assert they run on the main thread.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.draratix.android.sdk.graphics.DraraTixWebViewWithClosableNavBar;
import com.draratix.android.sdk.presentation.ActivityResultListener;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.Utils;

public abstract class DraraTixBaseViewController {

    /**
     * Lets the controller ask its host to change the screen orientation, instead of calling the
     * activity directly.
     */
    interface OrientationRequester {
        /**
         * Request a change made to the orientation.
         * @param orientation the new orientation
         */
        void onSetRequestedOrientation(final int orientation);
    }

    @NonNull
    final Activity activity;
    @NonNull
    final OrientationRequester orientationRequester;
    @NonNull
    private final ActivityResultListener resultListener;
    @Nullable
    DraraTixWebViewWithClosableNavBar webViewWithClosableNavBar;

    @Nullable
    RelativeLayout rootLayout;

    @Nullable
    RelativeLayout.LayoutParams rootLayoutParams;

    /**
     * Passed to the listener's onAdDismissed when results are reported.
     */
    boolean dismissedByUser;
    /**
     * Set once onAdClosed has reported results, so that onDismiss2 does not report them a second
     * time.
     */
    private boolean adClosed;
    /**
     * Set only by finishActivity; onAdClosed reports nothing unless this is true.
     */
    private boolean finishRequested;
    /**
     * When true, onAdRewarded is sent just before onAdDismissed.
     */
    boolean rewarded;
    protected long presentationId;

    DraraTixBaseViewController(
            @NonNull final Activity activity,
            @NonNull final OrientationRequester orientationRequester,
            @NonNull final ActivityResultListener listener,
            final long presentationId) {
        Utils.assertRunningOnMainThread();

        this.activity = activity;
        this.orientationRequester = orientationRequester;
        this.resultListener = listener;
        this.presentationId = presentationId;
    }

    /**
     * Clears the shared holder's instance fields before any views are built, then installs a
     * black, full-size, centred RelativeLayout as the activity's content.
     */
    void createRootLayout() {
        ActivityDependencyHolder.INSTANCE.resetInstanceFields();
        Utils.assertRunningOnMainThread();

        // set activity view to rootLayout
        rootLayout = new RelativeLayout(activity);
        rootLayout.setBackgroundColor(Color.BLACK);
        // These params are stored and reused by addNewClosableWebView, so the overlay also fills
        // its container.
        rootLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        activity.setContentView(rootLayout, rootLayoutParams);
    }

    @NonNull
    final Activity getActivity() {
        return activity;
    }

    abstract ViewGroup getContainerView();

    /**
     * Marked non-null, but returns null until createRootLayout has run.
     */
    @NonNull
    final ViewGroup getRootLayout() {
        Utils.assertRunningOnMainThread();

        return rootLayout;
    }

    @NonNull
    final OrientationRequester getOrientationRequester() {
        return orientationRequester;
    }

    abstract void onCreate(Bundle savedInstanceState);

    void onStart() {
    }

    abstract void onStop();

    abstract void onPause();

    /**
     * The overlay is removed only when it is visible and its web view has no URL or shows
     * about:blank. For example, startNewActivityIfApplicable blanks the view on a user click, so
     * returning from the opened activity leaves an empty overlay, which is then dropped.
     */
    void onResume() {
        if (webViewWithClosableNavBar != null 
                && webViewWithClosableNavBar.getVisibility() == View.VISIBLE) {
            // A visible closable web view without a loaded page shows nothing, so remove it
            if ((webViewWithClosableNavBar.getWebView().getUrl() == null
                        || "about:blank".equals(webViewWithClosableNavBar.getWebView().getUrl()))
                    ) {
                removeNewClosableWebViewAndResumeOffer(true);
            }
        }
    }

    void onOrientationChanged(final int orientation) {
    }

    void onVisibilityChanged(final int visibility) {}

    void onActivityResult(final int requestCode, final int resultCode, @NonNull final Intent data) {
    }

    /**
     * The flag is set before finish() so that the later onAdClosed call knows the close went
     * through this method.
     */
    protected void finishActivity() {
        Utils.assertRunningOnMainThread();

        finishRequested = true;
        activity.finish();
    }

    @Nullable
    final DraraTixWebViewWithClosableNavBar getWebViewWithClosableNavBar() {
        return webViewWithClosableNavBar;
    }

    /**
     * If the activity was finished through {@link #finishActivity}, supplies the results
     * back to the ad listener.
     */
    void onAdClosed() {
        // If the activity finished some other way, nothing is reported here; onDismiss2 reports
        // instead.
        if (finishRequested) {
            if (rewarded) {
                resultListener.onAdRewarded();
            }
            resultListener.onAdDismissed(dismissedByUser);
            adClosed = true;
        }
    }

    /**
     * Informs the listener that the ad was dismissed if {@link #onAdClosed} did not already
     * do so, then releases the shared dependencies and the closable web view.
     */
    void onDismiss2() {
        if (!adClosed) {
            if (rewarded) {
                resultListener.onAdRewarded();
            }
            resultListener.onAdDismissed(dismissedByUser);
        }

        // A null token removes every pending callback and message on the shared handler, so
        // nothing queued runs after dismissal.
        ActivityDependencyHolder.INSTANCE.getHandler().removeCallbacksAndMessages(null);
        ActivityDependencyHolder.INSTANCE.resetInstanceFields();
        // Runs even when no overlay exists; in that case the method only logs.
        removeNewClosableWebViewAndResumeOffer(false);
    }

    /**
     * This is used so that when a user clicks on an ad link,
     * we attempt to open a new activity to handle the URL. If we failed
     * to create the new activity, we can resume loading the webview.
     *
     * @param view the webview for which this url came from
     * @param url the url we should attempt to use to create a new activity
     * @param wasUserClick tracks whether or not the current url to be redirected to is a user click event
     * @return true if we opened a new activity, false otherwise.
     */
    public boolean startNewActivityIfApplicable(@NonNull final WebView view, @NonNull final String url, final boolean wasUserClick) {
        // On success, only a user click blanks the originating web view; redirects leave it as it
        // is.
        if (Utils.openUrlInNewActivity(activity, url, this)) {
            if (wasUserClick) {
                // clear the page in the webview on a user click
                view.loadUrl("about:blank");
            }
            return true;
        }
        return false;
    }

    /**
     * Adds a new WebViewWithClosableNavBar instance to the view hierarchy.
     * If a {@link DraraTixWebViewWithClosableNavBar} already exists, performs no operations
     * and returns false.
     * Otherwise it creates a new instance of {@link DraraTixWebViewWithClosableNavBar},
     * adds it to the container view and returns true.
     *
     * @return true if a new WebViewWithClosableNavBar was added, otherwise false
     */
    public boolean addNewClosableWebView() {
        // Only one overlay can exist at a time; a second request returns false and leaves the
        // current overlay in place.
        if (webViewWithClosableNavBar == null) {
            DraraTixLog.d("addNewClosableWebView");
            webViewWithClosableNavBar = ActivityDependencyHolder.INSTANCE
                    .getWebViewWithClosableNavBar(activity, this, new WebView(activity));
            webViewWithClosableNavBar.setId(750);
            ViewGroup containerView = getContainerView();
            Utils.assertRunningOnMainThread();
            // Adds the overlay with the root layout params, so createRootLayout must already have
            // run.
            containerView
                    .addView(webViewWithClosableNavBar, rootLayoutParams);
        } else {
            DraraTixLog.d("webViewWithClosableNavBar is not null for addNewClosableWebView");
            return false;
        }
        return true;
    }

    /**
     * Removes the closable web view, if there is one, from the container view
     *
     */
    public void removeNewClosableWebViewAndResumeOffer(final boolean shouldResumeOffer) {
        if (webViewWithClosableNavBar != null) {
            DraraTixLog.d("removeNewClosableWebViewAndResumeOffer");
            // remove from the parent
            webViewWithClosableNavBar.setVisibility(View.GONE);
            getContainerView().removeView(webViewWithClosableNavBar);
            webViewWithClosableNavBar.removeWebView();

            // Both this field and the holder's reference are cleared, so the next
            // addNewClosableWebView builds a fresh overlay.
            webViewWithClosableNavBar = null;
            ActivityDependencyHolder.INSTANCE.setDraraTixWebViewWithClosableNavBar(null);
        } else {
            DraraTixLog.d("webViewWithClosableNavBar null for removeNewClosableWebViewAndResumeOffer");
        }
    }
}
