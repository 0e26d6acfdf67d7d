/*
 * Brings AdMob unified native ads into the SDK's MediationNativeAd model and ties them to the
 * app's views. Callers first call setConfig, setAdCount and setNativeAdOptions, then load. load
 * builds an AdLoader whose loaded listener converts each UnifiedNativeAd, stores it in loadedAds,
 * and reports through nativeListener once the loader has stopped loading. For display,
 * createCoverView builds an aspect-ratio container that holds an empty MediaView. link then wraps
 * the caller's view group content in a UnifiedNativeAdView and registers the matching asset views
 * with it. unlink and destroy undo those steps and release the loaded ads.
 */
package com.bribetra.sdk.admob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetra.sdk.NativeAd;
import com.bribetra.sdk.NativeAdOptions;
import com.bribetra.sdk.exceptions.internal.view.ViewLinkException;
import com.bribetra.sdk.exceptions.mediation.IntegrationException;
import com.bribetra.sdk.exceptions.mediation.InvalidConfigException;
import com.bribetra.sdk.exceptions.mediation.MediationException;
import com.bribetra.sdk.exceptions.mediation.MissingConfigException;
import com.bribetra.sdk.layout.AspectRatioLayout;
import com.bribetra.sdk.manager.nativead.CoverConfig;
import com.bribetra.sdk.manager.state.DisplayState;
import com.bribetra.sdk.manager.state.ReadinessState;
import com.bribetra.sdk.mediation.AdLoadListener;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationOptions;
import com.bribetra.sdk.mediation.NetworkConfig;
import com.bribetra.sdk.mediation.nativead.MediationNativeAd;
import com.bribetra.sdk.mediation.nativead.NativeAdEventListener;
import com.bribetra.sdk.mediation.nativead.NativeMediationAdapter;
import com.bribetra.sdk.util.display.DisplayUtils;
import com.bribetra.sdk.util.view.ViewGroupAdapter;
import com.bribetra.sdk.util.view.ViewGroupHelper;
import com.bribetra.sdk.util.view.ViewUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter pour la médiation AdMob des annonces natives
 */
public final class AdMobNativeAdapter implements NativeMediationAdapter {

    /**
     * A new loader is built on each load call. The loaded listener calls isLoading on it, so it
     * must be set before any callback arrives; destroy sets it back to null.
     */
    private AdLoader adLoader = null;
    /**
     * Filled by the loaded listener and handed out as the same list by getLoadedAds. isLoaded
     * reads it and destroy clears it.
     */
    private List<MediationNativeAd> loadedAds = new ArrayList<>();
    private JSONObject config = null;
    private AdMobAdUnitConfig settings = null;
    private NativeAdOptions nativeAdOptions;
    /**
     * Number of ads passed to loadAds; it stays 0 unless setAdCount is called before load.
     */
    private int adCount;
    private Context context;
    private AdMobMediationAdapter adapter;
    /**
     * Relays load success or failure to the AdLoadListener installed through setLoadListener.
     */
    private AdMobNativeCallback nativeListener = new AdMobNativeCallback(this);
    /**
     * AdLoadedListener
     */
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedAdLoadedListener = new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
            try {
                // Keeps the raw UnifiedNativeAd inside the wrapper so createCoverView, link and
                // destroy can later cast it back.
                MediationNativeAd mediationAd = new MediationNativeAd<>(AdMobNativeAdapter.this, ad);
                // The cover is always rendered through a MediaView, and link does the AdMob view
                // tracking itself, hence both flags.
                mediationAd.mediaViewRequired = true;
                mediationAd.linkedByAdapter = true;
                mediationAd.setTitle(ad.getHeadline());
                mediationAd.setDescription(ad.getBody());
                mediationAd.setCallToAction(ad.getCallToAction());
                com.google.android.gms.ads.formats.NativeAd.Image icon = ad.getIcon();
                MediationNativeAd.MediationImage iconImage;
                // The icon is optional; when it is absent mediationAd.icon stays null and link skips
                // the icon view lookup.
                if (icon == null) {
                    iconImage = null;
                } else {
                    iconImage = new MediationNativeAd.MediationImage(NativeAd.Image.Type.ICON);
                    iconImage.url = icon.getUri().toString();
                    // The size comes from the drawable's intrinsic dimensions. Any exception
                    // thrown while reading the asset falls into the catch below.
                    iconImage.width = icon.getDrawable().getIntrinsicWidth();
                    iconImage.height = icon.getDrawable().getIntrinsicHeight();
                }
                mediationAd.icon = iconImage;


                loadedAds.add(mediationAd);

                // One loadAds call can deliver several ads. Success is reported only once the
                // loader has stopped loading; for example, with adCount 3, the first two ads are
                // only added and the third triggers onAdLoaded.
                if (!adLoader.isLoading()) {
                    // Tous les ads sont chargees
                    nativeListener.onAdLoaded();
                }
            } catch (Throwable e) {
                // If converting an ad throws, any ads already collected are still reported as a
                // success. Only when none were collected is an UNKNOWN error raised that wraps the
                // throwable.
                if (!loadedAds.isEmpty()) {
                    // Echec partiel
                    nativeListener.onAdLoaded();
                } else {
                    // Echec total
                    nativeListener.onError(new MediationError(
                        nativeListener.adapter,
                        MediationError.Type.UNKNOWN, e
                    ));
                }
            }
        }
    };
    /**
     * AdListener
     */
    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Load failures are forwarded with AdMob's integer error code; nativeListener decides
            // how to report them.
            nativeListener.onAdFailedToLoad(errorCode);
        }
    };

    public AdMobNativeAdapter(AdMobMediationAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public void setConfig(JSONObject config) throws InvalidConfigException {
        // A null config throws MissingConfigException with the network name and leaves the
        // previous config and settings unchanged.
        if (config == null) {
            throw new MissingConfigException(
                this.getMediationAdapter().getNetworkName()
            );
        }

        this.config = config;
        // load reads settings.adUnitId, so setConfig must succeed before load.
        this.settings = new AdMobAdUnitConfig(config);
    }

    @Override
    public NetworkConfig getConfig() {
        return this.settings;
    }

    @Override
    public JSONObject getJsonConfig() {
        return this.config;
    }

    @Override
    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }


    @Override
    public void setNativeAdOptions(NativeAdOptions nativeAdOptions) {
        this.nativeAdOptions = nativeAdOptions;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void load() throws MediationException {
        VideoOptions videoOptions = null;
        // Network-wide options come from the parent adapter and are cast to AdMobNetworkConfig;
        // they control video handling.
        AdMobNetworkConfig config = (AdMobNetworkConfig) adapter.getNetworkConfig();

        // When video is disabled, videoOptions stays null and null is what gets passed to
        // setVideoOptions.
        if (config.videoEnabled) {
            // Valide le param VideoOption que si le user active la gestion de videos
            videoOptions = new VideoOptions.Builder()
                .setStartMuted(config.startMuted)
                .build();
        }


        // The loader requests only the unified native format, and each load replaces the previous
        // loader.
        this.adLoader = new AdLoader.Builder(
            this.context,
            settings.adUnitId
        )
            .forUnifiedNativeAd(unifiedAdLoadedListener)
            .withAdListener(adListener)
            .withNativeAdOptions(
                new com.google.android.gms.ads.formats.NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build()
            )
            .build();


        AdRequest request = adapter.getRequestFactory().createRequest();
        // The loader and request are built first, but no ads are requested when the options do not
        // use a media view for the cover. In that case an INTEGRATION error goes to the listener
        // instead of being thrown, and nativeAdOptions must already be set.
        if (!nativeAdOptions.usesMediaViewForCover()) {
            /*
              AdMob impose l'utilisation de NativeMediaView pour l'affichage de la cover.
             */
            MediationError error = new MediationError(
                this,
                MediationError.Type.INTEGRATION,
                "AdMob requires a NativeAdMediaView to display the cover."
            );
            this.nativeListener.onError(error);
        } else {
            // Asks for adCount ads; each one arrives through unifiedAdLoadedListener.
            adLoader.loadAds(request, adCount);
        }
    }

    @Override
    public boolean isLoaded() {
        // Becomes true as soon as one ad has been converted, even while the loader is still
        // fetching others.
        return !this.loadedAds.isEmpty();
    }

    @Override
    public void setLoadListener(AdLoadListener listener) {
        this.nativeListener.listener = listener;
    }

    @Override
    public List<MediationNativeAd> getLoadedAds() {
        return this.loadedAds;
    }

    @Override
    public MediationAdapter getMediationAdapter() {
        return adapter;
    }

    @Override
    public boolean requiresActivity() {
        return false;
    }

    @Override
    public void onAdShown(NativeAd nativeAd) {

    }

    @Override
    public void onDisplayStateChanged(NativeAd nativeAd, DisplayState state) {

    }

    @Override
    public void setEventListener(NativeAdEventListener listener) {

    }

    @Override
    public boolean isReady(ReadinessState adUnitsReadiness) {
        // Always false.
        return false;
    }

    @Override
    public Drawable getAdChoicesDrawable(Context context) {
        return null;
    }

    @Override
    public void checkIntegration() throws IntegrationException {

    }


    @Override
    public void setOptions(MediationOptions options) {

    }

    @Override
    public View createCoverView(Context coverContext, NativeAd adObject, CoverConfig coverConfig, ViewGroup.LayoutParams coverLayout) {
        // adObject must be a MediationNativeAd created by this adapter, whose ad field holds a
        // UnifiedNativeAd.
        UnifiedNativeAd unifiedAd = (UnifiedNativeAd) ((MediationNativeAd) adObject).ad;

        AspectRatioLayout coverView = new AspectRatioLayout(coverContext);
        coverView.setLayoutParams(coverLayout);
        coverView.maxWidth = coverConfig.maxWidth;
        coverView.maxHeight = coverConfig.maxHeight;

        VideoController videoController = unifiedAd.getVideoController();
        // For video, a minimum width is reserved, converted from coverConfig.minVideoWidth in dp
        // to pixels, and the ratio comes from the video controller. Otherwise the first image's
        // ratio is used; for example, 1200x628 gives about 1.91. With neither, aspectRatio is left
        // unset.
        if (videoController.hasVideoContent()) {
            /*
            Si l'ad contient une video, le mediationAd devra reserver une largeur specifique sur son layout
             */
            coverView.setMinimumWidth(
                DisplayUtils.dpToPx(
                    coverContext,
                    coverConfig.minVideoWidth
                )
            );
            coverView.aspectRatio = videoController.getAspectRatio();
        } else if (!unifiedAd.getImages().isEmpty()) {
            com.google.android.gms.ads.formats.NativeAd.Image image = unifiedAd.getImages().get(0);
            coverView.aspectRatio = (double) image.getDrawable().getIntrinsicWidth() / image.getDrawable().getIntrinsicHeight();
        }

        // The MediaView is added empty. link later finds it and hands it to
        // UnifiedNativeAdView.setMediaView.
        coverView.addView(new MediaView(coverContext));

        return coverView;
    }

    @Override
    public void link(NativeAd adObject, ViewGroup mediaContentView) throws MediationException {
        MediationNativeAd mediationAd = (MediationNativeAd) adObject;

        // Attach happens first so that the catch below can detach if linking fails.
        mediationAd.attach(mediaContentView, false);

        try {
            /*
            On retire le mediation ad de la hiérarchie des native ad view si nécessaire
            */
            AdMobNativeViewLinker linker = new AdMobNativeViewLinker(this.context);
            // A NativeAdView left over from an earlier link is unlinked first so the content is
            // not wrapped twice.
            NativeAdView oldNativeAdView = (NativeAdView) ViewUtils.findViewOfType(
                mediaContentView,
                NativeAdView.class
            );
            if (oldNativeAdView != null) {
                // Le mediation ad est lié à un native ad view. On le délie.
                AdMobNativeViewLinker.unlink(mediaContentView);
            }

            /*
            AdMob met une contrainte supplémentaire : nous devons trouver un MediaView dans le holder
             */
            MediaView mediaView = AdMobNativeViewLinker.findMediaView(mediaContentView);
            // A MediaView is mandatory. The exception lists the steps to fix it and goes through
            // the catch, which detaches before rethrowing.
            if (mediaView == null) {
                throw new MediationException(
                    "Unable to find a MediaView inside the native ad view group. To solve this issue:",
                    Arrays.asList(
                        "- Make sure you include the NativeAdMediaView in you native ad layout.",
                        "- Make sure you call setNativeAd() on the NativeAdMediaView before calling BribeTra.Native.link() on low-level implementation."
                    )
                );
            }

            UnifiedNativeAdView adView = new UnifiedNativeAdView(linker.context);

            ViewGroupHelper viewGroupHelper = linker.viewGroupHelper;

            // Layout params are needed because the new frame params copy their width and height.
            if (mediaContentView.getLayoutParams() == null) {
                throw new ViewLinkException("AdMob native ad cannot be linked to view group without layout params.");
            }

            ViewGroup.LayoutParams oldLayoutParams = mediaContentView.getLayoutParams();
            // The wrapper content gets the same width and height as the caller's group, so it
            // fills the ad view the way the children filled the original group.
            FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(
                ViewUtils.getWidth(oldLayoutParams),
                ViewUtils.getHeight(oldLayoutParams)
            );

            if (mediaContentView.getLayoutParams() == null) {
                throw new ViewLinkException("View group must have valid layout params.");
            }

            // Rewrap sequence: create a container, move the group's children into it, copy the
            // padding, put the container inside adView, then add adView back to the group. The
            // result is group → adView → container → original children.
            ViewGroup mediaContentRootView = viewGroupHelper.createContainer(mediaContentView);

            ViewGroupAdapter linkedViewsInfo = viewGroupHelper.getAdapter(mediaContentView);
            linkedViewsInfo.moveChildren(mediaContentView, mediaContentRootView);

            ViewUtils.copyPadding(mediaContentView, mediaContentRootView);

            // Gets an adapter for the group again after its children were moved, to build layout
            // params of the group's own type for adView.
            ViewGroupAdapter adViewLinkedViewInfos = viewGroupHelper.getAdapter(mediaContentView);

            adView.addView(mediaContentRootView, newLayoutParams);

            mediaContentView.addView(
                adView,
                adViewLinkedViewInfos.createLayoutParams(mediaContentView.getLayoutParams())
            );


            // Each text asset is linked by finding a TextView that shows the same string. The flag
            // turns false only when the asset exists but no such view is found; an absent asset
            // counts as linked.
            boolean titleLinked = true;
            if (mediationAd.getTitle() != null) {
                TextView titleView = AdMobNativeViewLinker.findTextView(adView, mediationAd.getTitle());
                if (titleView != null) {
                    adView.setHeadlineView(titleView);
                } else {
                    titleLinked = false;
                }
            }

            boolean descriptionLinked = true;
            if (mediationAd.getDescription() != null) {
                TextView descriptionView = AdMobNativeViewLinker.findTextView(adView, mediationAd.getDescription());
                if (descriptionView != null) {
                    adView.setBodyView(descriptionView);
                } else {
                    descriptionLinked = false;
                }
            }


            boolean ctaLinked = true;
            if (mediationAd.getCallToAction() != null) {
                TextView callToActionView = AdMobNativeViewLinker.findTextView(adView, mediationAd.getCallToAction());
                if (callToActionView != null) {
                    adView.setCallToActionView(callToActionView);
                } else {
                    ctaLinked = false;
                }
            }

            boolean iconLinked = true;
            if (mediationAd.getIcon() != null) {
                // The first ImageView found anywhere under adView becomes the icon view.
                List<ImageView> viewList = AdMobNativeViewLinker.findImageViews(adView);
                if (viewList.size() > 0) {
                    adView.setIconView(viewList.get(0));
                } else {
                    iconLinked = false;
                }
            }

            // This search is run on adView, which now holds the moved children, so it finds the
            // MediaView that was located earlier.
            MediaView mediaViewFound = AdMobNativeViewLinker.findMediaView(adView);
            boolean nativeMediaView = mediaViewFound != null;

            if (nativeMediaView) {
                adView.setMediaView(mediaViewFound);
            }

            Object[] linkResults = new Object[]{
                titleLinked,
                descriptionLinked,
                ctaLinked,
                iconLinked,
                nativeMediaView
            };

            // setNativeAd comes last, after every asset view has been registered on adView.
            adView.setNativeAd
                (
                    (UnifiedNativeAd) mediationAd.ad
                );
        } catch (MediationException e) {
            // Only MediationException is caught here; detach reverses the earlier attach before
            // the exception is rethrown.
            mediationAd.detach();
            throw e;
        }
    }

    @Override
    public View createAdChoicesView(Context coverContext, NativeAd adObject) {
        return null;
    }

    @Override
    public View createIconView(Context coverContext, NativeAd adObject) {
        return null;
    }


    @Override
    public void unlink(NativeAd adObject) {
        MediationNativeAd mediationAd = (MediationNativeAd) adObject;

        AdMobNativeViewLinker linker = new AdMobNativeViewLinker(this.context);

        // If no root view was recorded for the ad, only the detach below runs.
        ViewGroup mediaContentRootView = mediationAd.linkedViews.rootView;

        if (mediaContentRootView != null) {
            // Supprime le AdMobNativeAdView du layout définis par l'interface
            AdMobNativeViewLinker.unlink(mediaContentRootView);
        }

        // Supprime le layout utilisé par la mediation des hiérarchies de vue de l'interface
        mediationAd.detach();
    }

    @Override
    public void onViewAttached(Context holderContext, NativeAd adObject) {

    }

    @Override
    public void onViewDetached(Context holderContext, NativeAd adObject) {

    }

    @Override
    public void destroy() {
        // Each ad is destroyed through its concrete AdMob type; load creates only unified ads, but
        // the legacy install and content types are also handled.
        for (MediationNativeAd ad : loadedAds) {
            if (ad.ad instanceof NativeAppInstallAd) {
                ((NativeAppInstallAd) ad.ad).destroy();
            }
            if (ad.ad instanceof NativeContentAd) {
                ((NativeContentAd) ad.ad).destroy();
            }
            if (ad.ad instanceof UnifiedNativeAd) {
                ((UnifiedNativeAd) ad.ad).destroy();
            }
        }
        // After clearing, isLoaded returns false, and the next load must build a new loader.
        loadedAds.clear();
        adLoader = null;
    }
}
