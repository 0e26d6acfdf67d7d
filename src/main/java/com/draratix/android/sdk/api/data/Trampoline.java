/*
 * Parses a post-ad JSON payload into an immutable Trampoline of CDN and player URLs, identifiers,
 * reward details, timing values and optional page-load scripts. fromJson reads each key into a
 * local, then passes all twenty-one values to the constructor by position, so the argument order
 * must match the parameter list exactly. Several neighbouring parameters share a type, so a swap
 * would still compile. Missing keys fall back to defaults rather than failing, while a malformed
 * top-level object or page_load_js payload raises JSONException. The nested PageLoadJS pairs a
 * list of scripts with an integer-to-integer map read from that payload.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trampoline object after ad.
 */
public class Trampoline {

    /* json fields */
    private static final String FIELD_MYCDN_URL = "mycdn_url";
    private static final String FIELD_NONSSL_CDN_URL = "nonssl_cdn_url";
    private static final String FIELD_PLAYER_NONSSL_URL = "player_nonssl_url";
    private static final String FIELD_PLAYER_SSL_URL = "player_ssl_url";
    private static final String FIELD_MYCDN_RELPATH = "mycdn_relpath";
    private static final String FIELD_OFFER_SKIN_PATH = "offer_skin_path";
    private static final String FIELD_VIEWING_ID = "viewing_id";
    private static final String FIELD_TOKEN = "token";
    private static final String FIELD_URLS = "urls";
    private static final String FIELD_PAGE_LOAD_JS = "page_load_js";
    private static final String FIELD_VISIT_LENGTH = "visit_length";
    private static final String FIELD_OFFER_TITLE = "offer_title";
    private static final String FIELD_MAXIMUM_PAGE_LOAD_WAIT_TIME_IN_SECONDS = "maximum_page_load_wait_time_in_seconds";
    private static final String FIELD_REWARD_ID = "reward_id";
    private static final String FIELD_REWARD_QUANTITY = "reward_quantity";
    private static final String FIELD_REWARD_TEXT = "reward_text";
    private static final String FIELD_REWARD_TIMESTAMP = "reward_timestamp";
    private static final String FIELD_REWARD_TOKEN = "reward_token";
    private static final String FIELD_PLAYER_APPLICATION_ORIGIN = "player_application_origin";
    private static final String FIELD_PROBABILITY_OF_DURATION_UPDATE = "probability_of_duration_update";
    private static final String FIELD_TRACKING_IMPRESSION_HTML = "tracking_impression_html";

    /**
     * Set once by the constructor; the urls list and PageLoadJS are stored as passed, not copied,
     * so the object shares them with the caller.
     */
    public final String mycdnUrl;
    public final String nonsslCdnUrl;
    public final String playerNonsslUrl;
    public final String playerSslUrl;
    public final String mycdnRelpath;
    public final String offerSkinPath;
    public final String viewingId;
    public final String token;
    public final List<String> urls;
    /**
     * PageLoadJs may be null if it is not present in the JSON.
     */
    public final PageLoadJS pageLoadJS;
    public final int visitLength;
    public final String offerTitle;
    public final int maxPageLoadTimeSec;
    public final int rewardId;
    public final int rewardQuantity;
    public final String rewardText;
    public final String rewardTimestamp;
    public final String rewardToken;
    public final String playerApplicationOrigin;
    public final float probabilityOfDurationUpdate;
    public final String trackingImpressingHtml;

    /**
     * @param json json of Trampoline presentation.
     * @return Trampoline object.
     * @throws JSONException thrown if something goes wrong.
     */
    @NonNull
    public static Trampoline fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String mycdnUrl = Utils.optString(jsonObject, FIELD_MYCDN_URL);
        String nonSslCdnUrl = Utils.optString(jsonObject, FIELD_NONSSL_CDN_URL);
        String playerNonSslUrl = Utils.optString(jsonObject, FIELD_PLAYER_NONSSL_URL);
        String playerSslUrl = Utils.optString(jsonObject, FIELD_PLAYER_SSL_URL);
        String mycdnRelpath = Utils.optString(jsonObject, FIELD_MYCDN_RELPATH);
        String offerSkinPath = Utils.optString(jsonObject, FIELD_OFFER_SKIN_PATH);
        // Read with JSONObject.optString, which returns an empty string rather than null for a
        // missing key, so viewingId is never null after fromJson.
        String viewingId = jsonObject.optString(FIELD_VIEWING_ID);
        String token = Utils.optString(jsonObject, FIELD_TOKEN);
        List<String> urls = new ArrayList<>();
        // A missing or non-array urls value leaves an empty list; elements keep their order, so
        // ["u1","u2"] becomes urls [u1, u2].
        JSONArray urlsJsonArray = jsonObject.optJSONArray(FIELD_URLS);
        if (urlsJsonArray != null) {
            for (int i = 0; i < urlsJsonArray.length(); i++) {
                urls.add(urlsJsonArray.getString(i));
            }
        }
        // page_load_js is a nested JSON object whose text PageLoadJS.fromJson parses again; if
        // Utils.optString yields null here, PageLoadJS.fromJson returns null and so does
        // pageLoadJS.
        PageLoadJS pageJS = PageLoadJS.fromJson(Utils.optString(jsonObject, FIELD_PAGE_LOAD_JS));
        // optInt coerces numeric strings and returns 0 for missing or non-numeric values, so
        // visitLength, the wait time, rewardId and rewardQuantity all default to 0.
        int visitLength = jsonObject.optInt(FIELD_VISIT_LENGTH);
        String offerTitle = Utils.optString(jsonObject, FIELD_OFFER_TITLE);
        int maxPageLoadWaitTime = jsonObject.optInt(FIELD_MAXIMUM_PAGE_LOAD_WAIT_TIME_IN_SECONDS);
        int rewardId = jsonObject.optInt(FIELD_REWARD_ID);
        int rewardQuantity = jsonObject.optInt(FIELD_REWARD_QUANTITY);
        String rewardText = Utils.optString(jsonObject, FIELD_REWARD_TEXT);
        String rewardTimeStamp = Utils.optString(jsonObject, FIELD_REWARD_TIMESTAMP);
        String rewardToken = Utils.optString(jsonObject, FIELD_REWARD_TOKEN);
        String playerApplicationOrigin = Utils.optString(jsonObject, FIELD_PLAYER_APPLICATION_ORIGIN);
        // The -1 fallback makes a missing key distinguishable from an explicit 0; an absent key
        // gives -1.0f, while 0.25 gives 0.25f after the double is narrowed to float.
        float probabilityOfDurationUpdate = (float) jsonObject.optDouble(FIELD_PROBABILITY_OF_DURATION_UPDATE, -1);
        String trackingImpressionHtml = Utils.optString(jsonObject, FIELD_TRACKING_IMPRESSION_HTML);

        return new Trampoline(mycdnUrl, nonSslCdnUrl, playerNonSslUrl, playerSslUrl, mycdnRelpath, offerSkinPath, viewingId, token, urls,
                pageJS, visitLength, offerTitle, maxPageLoadWaitTime, rewardId, rewardQuantity, rewardText, rewardTimeStamp,
                rewardToken, playerApplicationOrigin, probabilityOfDurationUpdate, trackingImpressionHtml);
    }

    /**
     * Stores every argument as given without checks; defaults come only from fromJson, so direct
     * callers supply their own.
     */
    public Trampoline(String mycdnUrl, String nonSslCdnUrl, String playerNonSslUrl, String playerSslUrl, String mycdnRelpath,
                       String offerSkinPath, String viewingId, String token, List<String> urls, PageLoadJS pageJS, int visitLength,
                       String offerTitle, int maxPageLoadWaitTime, int rewardId, int rewardQuantity,
                       String rewardText, String rewardTimeStamp, String rewardToken, String playerApplicationOrigin, float probabilityOfDurationUpdate, String trackingImpressionHtml) {
        this.mycdnUrl = mycdnUrl;
        this.nonsslCdnUrl = nonSslCdnUrl;
        this.playerNonsslUrl = playerNonSslUrl;
        this.playerSslUrl = playerSslUrl;
        this.mycdnRelpath = mycdnRelpath;
        this.offerSkinPath = offerSkinPath;
        this.viewingId = viewingId;
        this.token = token;
        this.urls = urls;
        this.pageLoadJS = pageJS;
        this.visitLength = visitLength;
        this.offerTitle = offerTitle;
        this.maxPageLoadTimeSec = maxPageLoadWaitTime;
        this.rewardId = rewardId;
        this.rewardQuantity = rewardQuantity;
        this.rewardText = rewardText;
        this.rewardTimestamp = rewardTimeStamp;
        this.rewardToken = rewardToken;
        this.playerApplicationOrigin = playerApplicationOrigin;
        this.probabilityOfDurationUpdate = probabilityOfDurationUpdate;
        this.trackingImpressingHtml = trackingImpressionHtml;
    }

    /**
     * Class responsible for storing JS to be run after page load.
     */
    public static class PageLoadJS {

        private static final String FIELD_JS = "js";
        private static final String FIELD_MAP = "map";

        /**
         * Never null, because the constructor replaces null arguments with new empty collections.
         */
        @NonNull
        public final List<String> js;
        @NonNull
        public final Map<Integer, Integer> map;

        /**
         * @param json json presentation of PageLoadJS object.
         * @return PageLoadJS object.
         * @throws JSONException throws an exception if something goes wrong.
         */
        @Nullable
        public static PageLoadJS fromJson(@Nullable String json) throws JSONException {
            // A null payload yields null rather than an empty PageLoadJS, so callers of
            // Trampoline.pageLoadJS must null-check it.
            if (json == null) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(json);

            List<String> list = new ArrayList<>();
            // Script strings keep their array order; a missing or non-array js value gives an
            // empty list.
            JSONArray jsJsonArray = jsonObject.optJSONArray(FIELD_JS);
            if (jsJsonArray != null) {
                for (int i = 0; i < jsJsonArray.length(); i++) {
                    list.add(jsJsonArray.getString(i));
                }
            }

            // optJSONObject returns null when map is absent or not an object, which leaves the map
            // empty.
            JSONObject mapJsonObject = jsonObject.optJSONObject(FIELD_MAP);

            Map<Integer, Integer> map = new HashMap<>();
            if (mapJsonObject != null) {
                Iterator<String> keys = mapJsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getInt throws JSONException for a non-numeric value, and Integer.valueOf
                    // throws NumberFormatException for a non-numeric key; for example,
                    // {"2":5,"10":1} gives 2→5 and 10→1.
                    Integer value = mapJsonObject.getInt(key);
                    // Keys such as "01" and "1" both become 1, so the one iterated later
                    // overwrites the other.
                    map.put(Integer.valueOf(key), value);
                }
            }

            return new PageLoadJS(list, map);
        }

        public PageLoadJS(@Nullable List<String> js, @Nullable Map<Integer, Integer> map) {
            if (js == null) {
                this.js = new ArrayList<>();
            } else {
                this.js = js;
            }
            if (map == null) {
                this.map = new HashMap<>();
            } else {
                this.map = map;
            }
        }
    }
}
