/*
 * Loads Mobvista native campaigns and exposes them as MediationNativeAd objects. setConfig
 * supplies the unit id and setAdCount the number to request. loadAd builds an MvNativeHandler
 * whose listener turns each returned campaign into an entry in the shared ads list. Clicks from
 * the handler and from media views are matched back to those ads by campaign identity before they
 * reach the event listener. registerView and unregisterView pass the container to that same
 * handler, so they need a completed loadAd. destroy releases the handler and empties the list.
 */
package com.bribetra.sdk.mobvista;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.bribetra.sdk.NativeAd;
import com.bribetra.sdk.NativeAdOptions;
import com.bribetra.sdk.exception.adapter.ConfigException;
import com.bribetra.sdk.exception.adapter.IntegrationException;
import com.bribetra.sdk.exception.adapter.LoadException;
import com.bribetra.sdk.exception.adapter.MissingConfigException;
import com.bribetra.sdk.mediation.AdConfig;
import com.bribetra.sdk.mediation.AdInfoListener;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.nativead.MediationNativeAd;
import com.bribetra.sdk.mediation.nativead.NativeAdEventListener;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.model.ad.AdFormat;
import com.bribetra.sdk.model.ad.NativeAdSettings;
import com.bribetra.sdk.model.media.MediaLayoutOptions;
import com.mobvista.msdk.nativex.view.MVMediaView;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MvNativeHandler;
import com.mobvista.msdk.out.NativeListener;
import com.mobvista.msdk.out.OnMVMediaViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MobvistaNativeAdapter implements NativeAdapter {


    private MobvistaMediationAdapter adapter = null;

    /**
     * Le contexte
     */
    private Context context = null;

    private MvNativeHandler nativeHandler = null;

    /**
     * Filled by onAdLoaded and emptied only by destroy, so ads from successive loads add up.
     * getAds returns this same list object.
     */
    private List<MediationNativeAd> ads = new ArrayList<MediationNativeAd>();

    /**
     * The raw JSON is kept for getConfigJson, next to the parsed MobvistaAdConfig.
     */
    private JSONObject json = null;

    /**
     * La config du ad request vers le réseau
     */
    private MobvistaAdConfig config = null;

    /**
     * Le nombre de natives demandé
     */
    private int adCount;

    private MediationLoadListener loadListener = null;
    private NativeAdEventListener eventListener = null;

    private final NativeListener.NativeAdListener nativeListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoaded(List<Campaign> campaigns, int i) {
            try {
                for (Campaign campaign : campaigns) {
                    // The adapter config is read again for each campaign. The cast assumes the
                    // owning MobvistaMediationAdapter has been configured.
                    MobvistaAdapterConfig adapterConfig = (MobvistaAdapterConfig) MobvistaNativeAdapter.this.adapter.getAdapterConfig();

                    MediationNativeAd ad = new MediationNativeAd(
                            MobvistaNativeAdapter.this,
                            campaign
                    );

                    // Video support follows the network-wide adapter config, the same value sent
                    // with the request in loadAd.
                    ad.videoSupported = adapterConfig.videoSupport;

                    ad.setTitle(campaign.getAppName());
                    ad.setDescription(campaign.getAppDesc());

                    ad.setCallToAction(campaign.getAdCall());

                    // A missing icon or image URL leaves that image null instead of creating an
                    // empty image.
                    ad.icon = MobvistaNativeAdapter.createImage(NativeAd.Image.Type.ICON, campaign.getIconUrl());
                    ad.cover = MobvistaNativeAdapter.createImage(NativeAd.Image.Type.COVER, campaign.getImageUrl());

                    // Each ad is added as soon as it is built. If a later campaign throws, the
                    // earlier ones stay in the list while the load listener receives a failure.
                    MobvistaNativeAdapter.this.ads.add(ad);
                }

                // One onAdLoaded covers the whole batch. An empty campaign list still reports
                // success with nothing added, and isReady stays false unless ads from an earlier
                // load remain.
                if (MobvistaNativeAdapter.this.loadListener != null) {
                    MobvistaNativeAdapter.this.loadListener.onAdLoaded();
                }
            } catch (Throwable t) {
                // Any throw while mapping campaigns becomes an UNKNOWN load error carrying the
                // throwable's message.
                MediationError error = new MediationError(
                        MobvistaNativeAdapter.this,
                        MediationError.Type.UNKNOWN,
                        t.getMessage()
                );
                if (MobvistaNativeAdapter.this.loadListener != null) {
                    MobvistaNativeAdapter.this.loadListener.onAdLoadFailed(error);
                }
            }
        }

        @Override
        public void onAdLoadError(String message) {
            MediationError error = new MediationError(
                    MobvistaNativeAdapter.this,
                    MediationError.Type.UNKNOWN,
                    message
            );
            if (MobvistaNativeAdapter.this.loadListener != null) {
                MobvistaNativeAdapter.this.loadListener.onAdLoadFailed(error);
            }
        }

        // Frame and impression callbacks are ignored.
        @Override
        public void onAdFramesLoaded(List<Frame> list) {
        }

        @Override
        public void onLoggingImpression(int i) {
        }

        @Override
        public void onAdClick(Campaign campaign) {
            // Matching compares references, so only campaign objects this adapter wrapped are
            // found, and a click on any other campaign is dropped. For example, with ads for
            // campaigns A and B, a click on B checks A, then stops at B and reports B's ad.
            MediationNativeAd match = null;
            for (MediationNativeAd ad : MobvistaNativeAdapter.this.ads) {
                if (ad.networkAd == campaign) {
                    match = ad;
                    break;
                }
            }

            if (match != null && MobvistaNativeAdapter.this.eventListener != null) {
                MobvistaNativeAdapter.this.eventListener.onAdClicked(match);
            }
        }
    };

    /**
     * Set on every media view this adapter creates. Of its callbacks, only video clicks are
     * forwarded, using the same lookup as nativeListener.onAdClick.
     */
    private OnMVMediaViewListener mediaViewListener = new OnMVMediaViewListener() {
        @Override
        public void onEnterFullscreen() {
        }

        @Override
        public void onVideoAdClicked(Campaign campaign) {
            MediationNativeAd match = null;
            for (MediationNativeAd ad : MobvistaNativeAdapter.this.ads) {
                if (ad.networkAd == campaign) {
                    match = ad;
                    break;
                }
            }

            if (match != null && MobvistaNativeAdapter.this.eventListener != null) {
                MobvistaNativeAdapter.this.eventListener.onAdClicked(match);
            }
        }

        @Override
        public void onStartRedirection(Campaign campaign, String s) {
        }

        @Override
        public void onFinishRedirection(Campaign campaign, String s) {
        }

        @Override
        public void onRedirectionFailed(Campaign campaign, String s) {
        }

        @Override
        public void onExitFullscreen() {
        }
    };


    // - Constructor(s)

    public MobvistaNativeAdapter(MobvistaMediationAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }


    // -

    @Override
    public void checkIntegration() throws IntegrationException {
    }

    @Override
    public void setConfig(JSONObject config) throws ConfigException {
        if (config == null) {
            throw new MissingConfigException(this.getMediationAdapter().getNetworkName());
        }

        this.json = config;
        this.config = new MobvistaAdConfig(config);
    }

    @Override
    public AdConfig getConfig() {
        return this.config;
    }

    @Override
    public JSONObject getConfigJson() {
        return this.json;
    }

    @Override
    public void setAdCount(int count) {
        this.adCount = count;
    }

    @Override
    public final void loadAd() throws LoadException {
        // setConfig and the owning adapter's configure must have run first. adCount stays 0 if
        // setAdCount was never called.
        MobvistaAdapterConfig adapterConfig = (MobvistaAdapterConfig) this.adapter.getAdapterConfig();

        // The SDK builds the base property map for the unit id, and the count and video flag are
        // added on top.
        Map<String, Object> properties = MvNativeHandler.getNativeProperties(this.config.unitId);
        properties.put("ad_num", this.adCount);
        properties.put("videoSupport", adapterConfig.videoSupport);

        this.nativeHandler = new MvNativeHandler(properties, this.context);
        this.nativeHandler.setAdListener(nativeListener);
        // loadAd does not wait; results arrive through nativeListener.
        this.nativeHandler.load();
    }

    @Override
    public final boolean isReady() {
        // Ready whenever the list holds at least one ad, whether from this load or an earlier one.
        return this.ads.size() > 0;
    }

    @Override
    public final void trackImpression(NativeAd nativeAd) {
        // do nothing
    }

    @Override
    public final void applySettings(NativeAd nativeAd, NativeAdSettings options) {
        // do nothing
    }

    @Override
    public final void setNativeAdOptions(NativeAdOptions nativeAdOptions) {
        // do nothing
    }

    @Override
    public final View createAdChoicesView(Context ctx, NativeAd nativeAd) {
        return null; // not supported
    }

    @Override
    public final View createMediaView(Context ctx, NativeAd nativeAd, MediaLayoutOptions layoutOptions, ViewGroup.LayoutParams layoutParams) {
        // The ad must be one this adapter produced, because its networkAd is cast to Campaign.
        Campaign campaign = (Campaign) ((MediationNativeAd) nativeAd).networkAd;

        MobvistaAdapterConfig adapterConfig = (MobvistaAdapterConfig) this.adapter.getAdapterConfig();

        MVMediaView mediaView = new MVMediaView(ctx);
        mediaView.setOnMediaViewListener(this.mediaViewListener);

        // Full-screen permission comes from the adapter-level config. layoutOptions is not read.
        mediaView.setIsAllowFullScreen(adapterConfig.allowFullScreen);

        mediaView.setLayoutParams(layoutParams);

        mediaView.setNativeAd(campaign);

        return mediaView;
    }

    @Override
    public final View createIconView(Context ctx, NativeAd nativeAd) {
        return null; // not supported
    }

    @Override
    public final void onAdViewAttached(Context ctx, NativeAd nativeAd) {
        // do nothing
    }

    @Override
    public final void onAdViewDetached(Context ctx, NativeAd nativeAd) {
        // do nothing
    }

    @Override
    public final void registerView(NativeAd ad, ViewGroup containerLayout) throws LoadException {
        MediationNativeAd nativeAd = (MediationNativeAd) ad;
        Campaign campaign = (Campaign) nativeAd.networkAd;

        // The ad is attached to the container before the handler registers it. unregisterView
        // later reads that container back from viewBinding.
        nativeAd.attach(containerLayout, false);

        this.nativeHandler.registerView(containerLayout, campaign);
    }

    @Override
    public final void unregisterView(NativeAd ad) {
        MediationNativeAd nativeAd = (MediationNativeAd) ad;
        Campaign campaign = (Campaign) nativeAd.networkAd;

        nativeAd.detach();

        // Uses the container recorded at attach time, so registerView must have run for this ad.
        // detach runs first.
        this.nativeHandler.unregisterView(nativeAd.viewBinding.container, campaign);
    }

    @Override
    public void destroy() {
        if (this.nativeHandler != null) {
            // The release is skipped when no load has created a handler.
            this.nativeHandler.release();
        }
        this.ads.clear();
        this.nativeHandler = null;
    }

    @Override
    public final boolean isCustomRendering() {
        return false;
    }

    @Override
    public final Drawable getAdChoicesIcon(Context ctx) {
        return null; // not supported
    }

    @Override
    public final List<MediationNativeAd> getAds() {
        // The live list is returned, so callers see later additions and the clear done by destroy.
        return this.ads;
    }

    @Override
    public final void setLoadListener(MediationLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public final void setNativeAdEventListener(NativeAdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public final void setAdInfoListener(AdInfoListener callback) {
        // do nothing
    }

    @Override
    public final MediationAdapter getMediationAdapter() {
        return this.adapter;
    }

    @Override
    public final boolean supports(AdFormat format) {
        return false; // not supported
    }


    private static MediationNativeAd.AdImage createImage(NativeAd.Image.Type type, String url) {
        // A null URL gives null, which the caller stores as a missing image.
        if (url == null) {
            return null;
        }

        MediationNativeAd.AdImage image = new MediationNativeAd.AdImage(type);
        image.url = url;
        return image;
    }

}
