/*
 * Holds one cached offer's state as public mutable fields and converts it to and from a flat JSON
 * object keyed by the FIELD_ constants. fromJson reads every key leniently, so missing numbers
 * become 0 and missing booleans false. toJson writes the same keys back, so parsing the text of
 * toJson's result with fromJson restores each serialized field. The two methods must stay in step:
 * a key written by one but not read by the other is lost on the next round trip.
 */
package com.draratix.android.sdk.api.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic data class for storing offers in cache.
 */
public class OfferCacheEntity {
    /**
     * Keys of the stored JSON, used by both fromJson and toJson; renaming one makes entries
     * already saved under the old key read back as defaults.
     */
    public static final String FIELD_URL = "URL";
    public static final String FIELD_PARSED = "Parsed";
    public static final String FIELD_ASSET_KEY = "Asset_Key";
    public static final String FIELD_VAST_VIDEO_CLICK_THROUGH = "VastVideoClickThrough";
    public static final String FIELD_TRACKING_PIXEL = "TrackingPixel";
    public static final String FIELD_LAST_PARSE_DATE = "LastParseDate";
    public static final String FIELD_TAG_DOWNLOAD_FAILURES = "TagDownloadFailures";
    public static final String FIELD_TAG_PARSE_FAILURES = "TagParseFailures";
    public static final String FIELD_TAG_SKIP_OFFSET = "TagSkipOffset";
    public static final String FIELD_VIDEO_DURATION = "VastVideoDuration";
    public static final String FIELD_VAST_TAG_URIS = "Vast_Tag_URI";
    public static final String FIELD_VAST_XML_TAG = "VastXmlTag";
    public static final String FIELD_REPORT_CACHED_ASSETS = "report_cached_assets";
    public static final String FIELD_RELAY_VAST_TAG_FOR_OFFERS_AVAILABLE = "relay_vast_tag_for_offers_available";
    public static final String FIELD_RELAY_VAST_TAG_FOR_CATALOG_FRAME = "relay_vast_tag_for_catalog_frame";



    @Nullable
    public String url;
    public boolean parsed = false;
    @Nullable
    public String assetKey;
    @Nullable
    public String clickThroughUrl;
    @Nullable
    public VastVideoTracking vastVideoTracking;
    @Nullable
    public String lastParseDate;
    /**
     * Counters held as plain ints; fromJson restores them with optInt, which gives 0 for a missing
     * or non-numeric value, so an entry saved without them counts from zero.
     */
    public int tagDownloadFailures = 0;
    public int tagParseFailures = 0;
    public int skipOffset = 0;
    /**
     * No initializer, so a new object holds 0, the same value fromJson gives when the key is
     * missing.
     */
    public int videoDuration;
    /**
     * Starts empty, and fromJson always assigns a list (empty when the key is absent), so neither
     * path leaves it null.
     */
    @NonNull
    public List<String> vastTagURIs = new ArrayList<>();
    @Nullable
    public String vastXmlTag;
    public boolean reportCachedAssets;
    public boolean relayForOffersAvailable;
    public boolean relayForCatalogFrame;
    /**
     * Neither written by toJson nor read by fromJson, so an entity rebuilt from JSON always has an
     * empty set here.
     */
    @NonNull
    public HashSet<String> assetKeys = new HashSet<>();

    /**
     * Creates and fills object from JSON string.
     *
     * @param json JSON presentation of object.
     * @return entity object with fields values from JSON.
     * @throws JSONException if invalid json.
     */
    @NonNull
    public static OfferCacheEntity fromJson(@NonNull String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object; the reads below use opt methods
        // that fall back to defaults instead of throwing.
        JSONObject jsonObject = new JSONObject(json);

        OfferCacheEntity offerCacheEntity = new OfferCacheEntity();
        offerCacheEntity.url = Utils.optString(jsonObject, FIELD_URL);
        offerCacheEntity.parsed = jsonObject.optBoolean(FIELD_PARSED);
        offerCacheEntity.assetKey = Utils.optString(jsonObject, FIELD_ASSET_KEY);
        // The tracking data is kept as a nested JSON value; its text goes to
        // VastVideoTracking.fromJson, mirroring the VastVideoTracking.toJson call in toJson.
        offerCacheEntity.vastVideoTracking = VastVideoTracking.fromJson(Utils.optString(jsonObject, FIELD_TRACKING_PIXEL));
        offerCacheEntity.lastParseDate = Utils.optString(jsonObject, FIELD_LAST_PARSE_DATE);
        offerCacheEntity.tagDownloadFailures = jsonObject.optInt(FIELD_TAG_DOWNLOAD_FAILURES);
        offerCacheEntity.tagParseFailures = jsonObject.optInt(FIELD_TAG_PARSE_FAILURES);
        offerCacheEntity.skipOffset = jsonObject.optInt(FIELD_TAG_SKIP_OFFSET);
        offerCacheEntity.videoDuration = jsonObject.optInt(FIELD_VIDEO_DURATION);
        offerCacheEntity.clickThroughUrl = Utils.optString(jsonObject, FIELD_VAST_VIDEO_CLICK_THROUGH);
        // optJSONArray gives null when the key is missing or holds a non-array, which leaves an
        // empty list; for example, {"Vast_Tag_URI":["a","b"]} yields ["a","b"] in the same order.
        JSONArray uriArray = jsonObject.optJSONArray(FIELD_VAST_TAG_URIS);
        List<String> uris = new ArrayList<>();
        if (uriArray != null) {
            for (int i = 0; i < uriArray.length(); i++) {
                uris.add(uriArray.getString(i));
            }
        }
        offerCacheEntity.vastTagURIs = uris;
        offerCacheEntity.vastXmlTag = Utils.optString(jsonObject, FIELD_VAST_XML_TAG);
        // These three flags default to false when absent, so an entry saved without them behaves
        // as if every flag were off.
        offerCacheEntity.reportCachedAssets = jsonObject.optBoolean(FIELD_REPORT_CACHED_ASSETS);
        offerCacheEntity.relayForOffersAvailable = jsonObject.optBoolean(FIELD_RELAY_VAST_TAG_FOR_OFFERS_AVAILABLE);
        offerCacheEntity.relayForCatalogFrame = jsonObject.optBoolean(FIELD_RELAY_VAST_TAG_FOR_CATALOG_FRAME);
        return offerCacheEntity;
    }

    /**
     * Transforms object to json representation.
     *
     * @param offerCacheEntity object to transform.
     * @return json represent object. Use {@link #fromJson} method to parse the object.
     * @throws JSONException if something is wrong with object.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @NonNull
    public static JSONObject toJson(@NonNull OfferCacheEntity offerCacheEntity) throws JSONException {
        // JSONObject.put with a null value removes the key instead of storing JSON null, so null
        // strings such as url or vastXmlTag are left out of the output.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(FIELD_URL, offerCacheEntity.url);
        jsonObject.put(FIELD_PARSED, offerCacheEntity.parsed);
        jsonObject.put(FIELD_ASSET_KEY, offerCacheEntity.assetKey);
        jsonObject.put(FIELD_TRACKING_PIXEL, VastVideoTracking.toJson(offerCacheEntity.vastVideoTracking));
        jsonObject.put(FIELD_LAST_PARSE_DATE, offerCacheEntity.lastParseDate);
        jsonObject.put(FIELD_TAG_DOWNLOAD_FAILURES, offerCacheEntity.tagDownloadFailures);
        jsonObject.put(FIELD_TAG_PARSE_FAILURES, offerCacheEntity.tagParseFailures);
        jsonObject.put(FIELD_TAG_SKIP_OFFSET, offerCacheEntity.skipOffset);
        jsonObject.put(FIELD_VIDEO_DURATION, offerCacheEntity.videoDuration);
        jsonObject.put(FIELD_VAST_VIDEO_CLICK_THROUGH, offerCacheEntity.clickThroughUrl);
        // JSONObject.wrap turns the list into a JSONArray of its strings; wrap was added in API
        // 19, matching the KITKAT target annotation on this method.
        jsonObject.put(FIELD_VAST_TAG_URIS, JSONObject.wrap(offerCacheEntity.vastTagURIs));
        jsonObject.put(FIELD_VAST_XML_TAG, offerCacheEntity.vastXmlTag);
        jsonObject.put(FIELD_REPORT_CACHED_ASSETS, offerCacheEntity.reportCachedAssets);
        jsonObject.put(FIELD_RELAY_VAST_TAG_FOR_OFFERS_AVAILABLE, offerCacheEntity.relayForOffersAvailable);
        jsonObject.put(FIELD_RELAY_VAST_TAG_FOR_CATALOG_FRAME, offerCacheEntity.relayForCatalogFrame);
        return jsonObject;
    }
}
