/*
 * Holds what the server lists about an ad to preload: an id, a VAST tag URL, a directive and three
 * flags. fromJson reads them from JSON with the flags defaulting to false, and the deprecated
 * toJson writes the same keys back. That makes fromJson(toJson(x).toString()) rebuild an
 * equivalent object. The two relay flags are the only mutable fields.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Type holding information about an ad to preload
 */

@SuppressWarnings("WeakerAccess")
public final class AdToPreload {
    private static final String FIELD_ID = "id";
    private static final String FIELD_VAST_TAG_URL = "vast_tag_url";
    private static final String FIELD_DIRECTIVE = "directive";
    private static final String FIELD_REPORT_CACHED_ASSETS = "report_cached_assets";
    private static final String FIELD_RELAY_VAST_TAG_FOR_OFFERS_AVAILABLE = "relay_vast_tag_for_offers_available";
    private static final String FIELD_RELAY_VAST_TAG_FOR_CATALOG_FRAME = "relay_vast_tag_for_catalog_frame";

    @Nullable
    public final String id;

    @Nullable
    public final String vastTagUrl;

    @Nullable
    public final String directive;

    public final boolean reportCachedAssets;

    /**
     * Not final, so callers can change it after parsing.
     */
    public boolean relayForOffersAvailable;

    public boolean relayForCatalogFrame;

    @NonNull
    public static AdToPreload fromJson(@NonNull String jsonStr) throws JSONException {
        // Throws JSONException only when the text is not a JSON object; every key is optional.
        final JSONObject adToPreloadObject = new JSONObject(jsonStr);

        final String id = Utils.optString(adToPreloadObject, FIELD_ID);
        final String vastTagUrl = Utils.optString(adToPreloadObject, FIELD_VAST_TAG_URL);
        final String directive = Utils.optString(adToPreloadObject,FIELD_DIRECTIVE);
        // All three flags default to false, so a JSON object with only an id gives a preload entry
        // that reports nothing and relays nothing.
        final boolean shouldReport = adToPreloadObject.optBoolean(FIELD_REPORT_CACHED_ASSETS, false);
        final boolean relayForOffersAvailable = adToPreloadObject.optBoolean(FIELD_RELAY_VAST_TAG_FOR_OFFERS_AVAILABLE, false);
        final boolean relayForCatalogFrame = adToPreloadObject.optBoolean(FIELD_RELAY_VAST_TAG_FOR_CATALOG_FRAME, false);

        return new AdToPreload(id, vastTagUrl, directive, shouldReport, relayForOffersAvailable, relayForCatalogFrame);
    }

    /**
     * Convenience constructor that sets all three flags to false.
     */
    public AdToPreload(@Nullable String id, @Nullable String vastTagUrl, @Nullable String directive) {
        this(id, vastTagUrl, directive, false, false, false);
    }

    public AdToPreload(@Nullable String id,
                       @Nullable String vastTagUrl,
                       @Nullable String directive,
                       boolean reportCachedAssets,
                       boolean relayForOffersAvailable,
                       boolean relayForCatalogFrame) {
        this.id = id;
        this.vastTagUrl = vastTagUrl;
        this.directive = directive;
        this.reportCachedAssets = reportCachedAssets;
        this.relayForOffersAvailable = relayForOffersAvailable;
        this.relayForCatalogFrame = relayForCatalogFrame;
    }

    /** @noinspection deprecation*/
    @Deprecated
    @NonNull
    public static JSONObject toJson(@NonNull AdToPreload toPreload) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // JSONObject.put with a null value leaves the key out, so a null id, URL or directive is
        // absent from the output, not written as JSON null.
        jsonObject.put(FIELD_ID, toPreload.id);
        jsonObject.put(FIELD_VAST_TAG_URL, toPreload.vastTagUrl);
        jsonObject.put(FIELD_DIRECTIVE, toPreload.directive);
        jsonObject.put(FIELD_REPORT_CACHED_ASSETS, toPreload.reportCachedAssets);
        jsonObject.put(FIELD_RELAY_VAST_TAG_FOR_OFFERS_AVAILABLE, toPreload.relayForOffersAvailable);
        jsonObject.put(FIELD_RELAY_VAST_TAG_FOR_CATALOG_FRAME, toPreload.relayForCatalogFrame);

        return jsonObject;
    }
}
