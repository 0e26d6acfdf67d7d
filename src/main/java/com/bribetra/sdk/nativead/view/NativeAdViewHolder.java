/*
 * Inflates a layout described by a NativeAdViewBinding, finds its ad sub-views, and fills them
 * from a NativeAdWrapper. inflateView must run before setNativeAd, because setNativeAd writes to
 * the title and call-to-action views that inflateView finds. Title and call-to-action are
 * required; the other views are optional and skipped when their id is 0. Each setNativeAd call
 * unlinks the previously shown ad from the root view, fills the views, then links the new ad,
 * which it keeps only through a weak reference.
 */
package com.bribetra.sdk.nativead.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetra.sdk.AdChoicesView;
import com.bribetra.sdk.NativeAd;
import com.bribetra.sdk.NativeAdIconView;
import com.bribetra.sdk.NativeAdMediaView;
import com.bribetra.sdk.nativead.NativeAdViewBinding;
import com.bribetra.sdk.nativead.exception.InvalidLayoutTypeException;
import com.bribetra.sdk.nativead.exception.InvalidResourceIdException;
import com.bribetra.sdk.nativead.exception.InvalidViewTypeException;
import com.bribetra.sdk.nativead.pool.NativeAdWrapper;
import com.bribetra.sdk.ui.AdViewManager;
import com.bribetra.sdk.util.AdLog;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * A view holder for a native ad.
 */
public class NativeAdViewHolder {

    private NativeAdViewBinding binding;
    private ViewGroup rootView;
    private TextView titleView;
    private TextView callToActionView;
    private TextView descriptionView;
    private TextView ratingView;
    private ImageView iconView;
    private ImageView coverView;
    private NativeAdIconView nativeAdIconView;
    private NativeAdMediaView mediaView;
    private AdChoicesView adChoicesView;

    /**
     * Weak, so the holder does not keep a displayed ad alive; if that ad has been collected, there
     * is simply nothing to unlink.
     */
    private WeakReference<NativeAdWrapper> nativeAdWrapperRef;

    public NativeAdViewHolder(NativeAdViewBinding binding) {
        super();
        // Fields start empty; the views are found only in inflateView.
        this.binding = null;
        this.rootView = null;
        this.titleView = null;
        this.callToActionView = null;
        this.descriptionView = null;
        this.ratingView = null;
        this.iconView = null;
        this.coverView = null;
        this.nativeAdIconView = null;
        this.mediaView = null;
        this.adChoicesView = null;

        this.nativeAdWrapperRef = new WeakReference<>(null);

        this.binding = binding;
    }

    /**
     * Inflate the layout defined in the binding and configure the view holder accordingly.
     *
     * @return the root view
     */
    public View inflateView(Context context, ViewGroup parent) {
        // first we inflate the layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false, so the caller decides where the root is added.
        View root = inflater.inflate(this.binding.getLayoutId(), parent, false);
        // The root must be a ViewGroup because it is stored as rootView and passed to the link and
        // unlink calls.
        if (!(root instanceof ViewGroup)) {
            throw new InvalidLayoutTypeException(this.binding.getLayoutId());
        }
        this.rootView = (ViewGroup) root;

        // then we load all the views.
        this.titleView = NativeAdViewHolder.findView(root, "title", this.binding.getTitleViewId(), TextView.class);
        this.callToActionView = NativeAdViewHolder.findView(root, "callToAction", this.binding.getCallToActionViewId(), TextView.class);
        this.descriptionView = NativeAdViewHolder.findOptionalView(root, "description", this.binding.getDescriptionViewId
            (), TextView.class);
        this.ratingView = NativeAdViewHolder.findOptionalView(root, "rating", this.binding.getRatingViewId(), TextView.class);
        this.iconView = NativeAdViewHolder.findOptionalView(root, "icon", this.binding.getIconViewId(), ImageView.class);
        this.coverView = NativeAdViewHolder.findOptionalView(root, "cover", this.binding.getCoverViewId(), ImageView.class);
        this.nativeAdIconView = NativeAdViewHolder.findOptionalView(root, "nativeAdIcon", this.binding.getNativeAdIconViewId(), NativeAdIconView.class);
        this.mediaView = NativeAdViewHolder.findOptionalView(root, "media", this.binding.getMediaViewId(), NativeAdMediaView.class);
        this.adChoicesView = NativeAdViewHolder.findOptionalView(root, "adChoices", this.binding.getAdChoicesViewId(), AdChoicesView.class);

        return root;
    }

    /**
     * Looks up the id under root and checks that the view is the requested class or a subclass, so
     * the unchecked cast cannot fail; viewName only labels the exception.
     */
    private static <T extends View> T findView(View root, String viewName, int viewId, Class<T> clazz) {
        View view = root.findViewById(viewId);
        if (view == null) {
            throw new InvalidResourceIdException(viewName, viewId);
        }
        if (!clazz.isAssignableFrom(view.getClass())) {
            throw new InvalidViewTypeException(viewName, viewId, clazz);
        }
        return (T) view;
    }

    private static <T extends View> T findOptionalView(View root, String viewName, int viewId, Class<T> clazz) {
        // An id of 0 marks an optional view the binding leaves undefined; any other id must exist
        // and match the type.
        if (viewId == 0) {
            // not defined
            return null;
        }
        return NativeAdViewHolder.findView(root, viewName, viewId, clazz);
    }

    /**
     * Display a native ad.
     * <p>
     * After this call, this native ad is the most recent native ad displayed while a previously displayed native ad
     * registered to the same root view become `dissociated` from the root view.
     *
     * @param nativeAdWrapper the native ad to display.
     */
    @SuppressWarnings("ConstantConditions")
    public void setNativeAd(NativeAdWrapper nativeAdWrapper) {
        NativeAdWrapper previousNativeAd = this.nativeAdWrapperRef.get();
        // Unlinking the previous ad before linking the new one keeps at most one ad tied to this
        // root view.
        if (previousNativeAd != null) {
            NativeAd previousNative = previousNativeAd.getNativeAd();
            AdViewManager.getInstance().unlinkNativeAd(this.rootView, previousNative);
        }
        this.nativeAdWrapperRef.clear();

        AdLog.debug("Displayed native ad from '%s'", nativeAdWrapper.getNetwork());
        this.titleView.setText(nativeAdWrapper.getTitle());
        this.callToActionView.setText(nativeAdWrapper.getCallToAction());
        if (this.descriptionView != null) {
            this.descriptionView.setText(nativeAdWrapper.getDescription());
            // Optional fields collapse with GONE when the ad lacks them, so a reused holder shows
            // no leftover content.
            this.descriptionView.setVisibility(
                (nativeAdWrapper.getDescription() != null) ? View.VISIBLE : View.GONE
            );
        }
        if (this.iconView != null) {
            // The image request is made even when the ad has no icon, and the view is then hidden.
            AdViewManager.getInstance().loadImage(this.iconView, nativeAdWrapper.getIcon());
            this.iconView.setVisibility(
                (nativeAdWrapper.getIcon() != null) ? View.VISIBLE : View.GONE
            );
        }
        if (this.coverView != null) {
            AdViewManager.getInstance().loadImage(this.coverView, nativeAdWrapper.getCover());
            this.coverView.setVisibility(
                (nativeAdWrapper.getCover() != null) ? View.VISIBLE : View.GONE
            );
        }
        if (this.nativeAdIconView != null) {
            this.nativeAdIconView.setNativeAd(nativeAdWrapper.getNativeAd());
        }
        if (this.mediaView != null) {
            this.mediaView.setNativeAd(nativeAdWrapper.getNativeAd());
        }
        if (this.ratingView != null) {
            if (nativeAdWrapper.getRating() != null) {
                // Formats with two decimals in the device locale, so 4.5 becomes 4.50, or 4,50
                // where a comma is the decimal separator.
                this.ratingView.setText(String.format(Locale.getDefault(), "%.2f", nativeAdWrapper.getRating()));
                this.ratingView.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden, so a previous ad's rating does not
                // remain.
                this.ratingView.setText(null);
                this.ratingView.setVisibility(View.GONE);
            }
        }
        if (this.adChoicesView != null) {
            this.adChoicesView.setNativeAd(nativeAdWrapper.getNativeAd());
        }

        // Links only after every view is filled, then remembers the ad so the next call can unlink
        // it.
        nativeAdWrapper.linkTo(this.rootView);
        this.nativeAdWrapperRef = new WeakReference<>(nativeAdWrapper);
    }

    public View getView() {
        return this.rootView;
    }

}
