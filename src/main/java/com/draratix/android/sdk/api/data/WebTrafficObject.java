/*
 * Holds one web-traffic offer parsed from JSON: a viewing id, two tokens, an optional completion
 * URL, visit and page-load time limits in seconds, and an ordered list of pages to open. fromJson
 * reads the top-level object, then passes each entry of the urls array, read as a string, to
 * WebTrafficURL.fromJson. That method pulls out the page URL and the scripts listed under
 * on_page_load_js. Fields are set once in the constructor, and only the contained lists can
 * change.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebTrafficObject {

    private static final String FIELD_COMPLETION_URL = "completion_url";
    private static final String FIELD_VIEWING_ID = "viewing_id";
    private static final String FIELD_MINIMUM_VISIT_TIME_IN_SECONDS = "minimum_visit_time_in_seconds";
    private static final String FIELD_MAXIMUM_PAGE_LOAD_WAIT_TIME_IN_SECONDS = "maximum_page_load_wait_time_in_seconds";
    private static final String FIELD_REWARD_TOKEN = "reward_token";
    private static final String FIELD_URLS = "urls";
    private static final String FIELD_TOKEN = "token";

    @Nullable
    public final String completionUrl;
    @NonNull
    public final String viewingId;
    public final int minimumVisitTimeInSeconds;
    public final int maximumPageLoadWaitTimeInSeconds;
    @NonNull
    public final List<WebTrafficURL> urls;
    @NonNull
    public final String rewardToken;
    @NonNull
    public final String token;

    /**
     * Returns null only for null input, and bad JSON throws from the JSONObject constructor.
     * Missing time fields read as 0 through optInt, and a missing or non-array urls key gives an
     * empty list.
     */
    @Nullable
    public static WebTrafficObject fromJson(@Nullable String webTrafficJson) throws JSONException {
        if (webTrafficJson == null) {
            return null;
        }

        JSONObject webTrafficJsonObject = new JSONObject(webTrafficJson);

        String completionUrl = Utils.optString(webTrafficJsonObject, WebTrafficObject.FIELD_COMPLETION_URL);
        String viewingId = Utils.optString(webTrafficJsonObject, WebTrafficObject.FIELD_VIEWING_ID);
        int minimumVisitTimeInSeconds = webTrafficJsonObject.optInt(WebTrafficObject.FIELD_MINIMUM_VISIT_TIME_IN_SECONDS);
        int maximumPageLoadWaitTimeInSeconds = webTrafficJsonObject.optInt(WebTrafficObject.FIELD_MAXIMUM_PAGE_LOAD_WAIT_TIME_IN_SECONDS);
        List<WebTrafficURL> urls = new ArrayList<>();
        JSONArray urlsJsonArray = webTrafficJsonObject.optJSONArray(WebTrafficObject.FIELD_URLS);
        if (urlsJsonArray != null) {
            for (int i = 0; i < urlsJsonArray.length(); i++) {
                // Each element is read as a string and parsed on its own, so it must be the text
                // of a JSON object or JSONException is thrown.
                WebTrafficURL webTrafficURL = WebTrafficURL.fromJson(urlsJsonArray.getString(i));
                urls.add(webTrafficURL);
            }
        }
        String rewardToken = Utils.optString(webTrafficJsonObject, WebTrafficObject.FIELD_REWARD_TOKEN);
        String token = Utils.optString(webTrafficJsonObject, WebTrafficObject.FIELD_TOKEN);

        return new WebTrafficObject(completionUrl, viewingId, minimumVisitTimeInSeconds,
                maximumPageLoadWaitTimeInSeconds, urls, rewardToken, token);
    }

    /**
     * Stores the given list itself without copying, so later changes made by the caller show
     * through urls.
     */
    public WebTrafficObject(@Nullable String completionUrl, @NonNull String viewingId, int minimumVisitTimeInSeconds, int maximumPageLoadWaitTimeInSeconds, @NonNull List<WebTrafficURL> urls, @NonNull String rewardToken, @NonNull String token) {
        this.completionUrl = completionUrl;
        this.viewingId = viewingId;
        this.minimumVisitTimeInSeconds = minimumVisitTimeInSeconds;
        this.maximumPageLoadWaitTimeInSeconds = maximumPageLoadWaitTimeInSeconds;
        this.urls = urls;
        this.rewardToken = rewardToken;
        this.token = token;
    }

    public static final class WebTrafficURL {

        @Nullable
        public final String url;
        @NonNull
        public final List<String> onPageLoadJS;

        /**
         * Returns null only for null input. Scripts are copied from on_page_load_js in order, and
         * a missing array leaves onPageLoadJS empty, never null.
         */
        @Nullable
        public static WebTrafficURL fromJson(@Nullable String webTrafficJsonUrl) throws JSONException {
            if (webTrafficJsonUrl == null) {
                return null;
            }

            JSONObject webTrafficURLJsonObjects = new JSONObject(webTrafficJsonUrl);

            String url = Utils.optString(webTrafficURLJsonObjects, "url");
            List<String> onPageLoadJS = new ArrayList<>();
            JSONArray onPageLoadJSJsonArray = webTrafficURLJsonObjects.optJSONArray("on_page_load_js");
            if (onPageLoadJSJsonArray != null) {
                for (int i = 0; i < onPageLoadJSJsonArray.length(); i++)
                    onPageLoadJS.add(onPageLoadJSJsonArray.getString(i));
            }

            return new WebTrafficURL(url, onPageLoadJS);
        }

        public WebTrafficURL(@Nullable String url, @NonNull List<String> onPageLoadJS) {
            this.url = url;
            this.onPageLoadJS = onPageLoadJS;
        }
    }
}
