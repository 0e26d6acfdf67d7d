/*
 * Hosts the view of one native ad and ties the ad's lifetime to this view's attachment. The
 * constructor registers a listener on the wrapper, inflates the holder's layout, and shows the ad
 * at once if it already has content; otherwise the onAdLoaded callback shows it later. Display and
 * destroy both stop once the wrapper is destroyed. By default, detaching from the window destroys
 * the ad.
 */
package com.bribetra.sdk.nativead.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.bribetra.sdk.model.ad.AdFormat;
import com.bribetra.sdk.nativead.NativeAdViewBinding;
import com.bribetra.sdk.nativead.pool.NativeAdWrapper;
import com.bribetra.sdk.util.AdLog;
import com.bribetra.sdk.util.ErrorReportingHelper;

/**
 * A view group responsible for displaying a native ad.
 */
public class NativeAdViewGroup extends FrameLayout {

    private NativeAdViewHolder viewHolder;

    private NativeAdWrapper nativeAd;

    /**
     * True by default, so detaching destroys the wrapper unless a caller turns this off.
     */
    private boolean autoDestroyOnDetach = true;

    /**
     * Only load completion matters here; load errors and clicks are ignored.
     */
    private NativeAdWrapper.EventListener eventListener = new NativeAdWrapper.EventListener() {
        @Override
        public final void onLoadError(NativeAdWrapper ad, String error) {
        }

        @Override
        public final void onAdLoaded(NativeAdWrapper ad) {
            try {
                NativeAdViewGroup.this.displayNativeAd();
            } catch (Throwable throwable) {
                AdLog.error("NativeAdViewGroup#EventListener.onAdLoaded", throwable);
                ErrorReportingHelper.report("NativeAdViewGroup#EventListener.onAdLoaded", AdFormat.NATIVE, throwable);

            }
        }

        @Override
        public final void onAdClicked(NativeAdWrapper nativeAdWrapper) {
        }
    };

    public NativeAdViewGroup(Context context, NativeAdWrapper nativeAdWrapper, NativeAdViewBinding nativeAdViewBinding) {
        super(context);
        this.nativeAd = nativeAdWrapper;
        this.nativeAd.registerEventListener(this.eventListener);

        this.viewHolder = new NativeAdViewHolder(nativeAdViewBinding);
        // inflateView builds the layout without attaching it, and displayNativeAd adds it later;
        // layout errors from the binding are not caught here and reach the caller.
        this.viewHolder.inflateView(context, this);

        if (this.nativeAd.hasContent()) {
            this.displayNativeAd();
        }
    }

    private void displayNativeAd() {
        try {
            if (this.nativeAd.isDestroyed()) {
                return;
            }
            // Adding only while empty keeps a second display call from adding the same view again.
            if (this.getChildCount() == 0) {
                // the holder hasn't been added yet
                this.addView(this.viewHolder.getView());
            }
            this.viewHolder.setNativeAd(this.nativeAd);
        } catch (Throwable throwable) {
            AdLog.error("NativeAdViewGroup.displayNativeAd", throwable);
            ErrorReportingHelper.report("NativeAdViewGroup.displayNativeAd", AdFormat.NATIVE, throwable);

        }
    }

    /**
     * Destroy the native ad view and its content.
     */
    public void destroy() {
        try {
            // Returning early makes repeated destroy calls harmless, such as a manual call
            // followed by detach.
            if (this.nativeAd.isDestroyed()) {
                return;
            }
            // The listener is removed before destroying, so this view stops receiving the
            // wrapper's callbacks.
            this.nativeAd.unregisterEventListener(this.eventListener);
            this.nativeAd.destroy();
        } catch (Throwable throwable) {
            AdLog.error("NativeAdViewGroup.dismiss", throwable);
            ErrorReportingHelper.report("NativeAdViewGroup.dismiss", AdFormat.NATIVE, throwable);

        }
    }

    /**
     * @see ViewGroup#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.autoDestroyOnDetach) {
            this.destroy();
        }
    }

    /**
     * Set whether the native ads on this views must be automatically destroyed when this view is detached from the
     * window.
     *
     * @param autoDestroyOnDetach true, if the ads must be destroyed
     */
    public void setAutoDestroyOnDetach(boolean autoDestroyOnDetach) {
        this.autoDestroyOnDetach = autoDestroyOnDetach;
    }

}
