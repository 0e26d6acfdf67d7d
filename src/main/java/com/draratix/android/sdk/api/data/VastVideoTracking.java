/*
 * Holds the tracking URLs of a video ad, grouped by playback event, and converts them to and from
 * JSON text. The lists are filled either by fromJson, which reads one JSON array of strings per
 * event key, or by getVastVideoTracking, which sorts TrackingPixel objects by name and appends
 * their URLs. toJson writes the same keys back, so its output can be read again by fromJson.
 * Progress entries travel as JSON strings, each holding its own offset and URL object. All lists
 * are public and final, so callers read and change them in place.
 */
package com.draratix.android.sdk.api.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastVideoTracking {

    /**
     * These key names are shared by fromJson and toJson. FIELD_CLOSE_LINEAR is never read or
     * written here: closeLinear pixels only arrive through getVastVideoTracking and are stored
     * among closes.
     */
    public static final String FIELD_IMPRESSION_TRACKER = "impression";
    public static final String FIELD_START = "start";
    public static final String FIELD_FIRST_QUARTILE = "firstQuartile";
    public static final String FIELD_MIDPOINT = "midpoint";
    public static final String FIELD_THIRD_QUARTILE = "thirdQuartile";
    public static final String FIELD_COMPLETE = "complete";
    public static final String FIELD_CLICK = "click";
    public static final String FIELD_CREATIVE_VIEW = "creativeView";
    public static final String FIELD_PROGRESS = "progress";
    public static final String FIELD_CLOSE = "close";
    public static final String FIELD_SKIP = "skip";
    public static final String FIELD_CLOSE_LINEAR = "closeLinear";

    /**
     * Each list starts empty and is only ever appended to in this file. Entries keep the order
     * they arrive in, and duplicates are kept.
     */
    public final List<String> impressionTracker = new ArrayList<>();
    public final List<String> starts = new ArrayList<>();
    public final List<String> firstQuartiles = new ArrayList<>();
    public final List<String> midPoints = new ArrayList<>();
    public final List<String> thirdQuartiles = new ArrayList<>();
    public final List<String> completes = new ArrayList<>();
    public final List<String> clicks = new ArrayList<>();
    public final List<String> creativeViews = new ArrayList<>();
    public final List<String> closes = new ArrayList<>();
    /**
     * Unlike the other lists, progress entries pair a URL with an offset.
     */
    public final List<Progress> progresses = new ArrayList<>();
    public final List<String> skips = new ArrayList<>();

    /**
     * Returns null only for null input, and malformed text makes the JSONObject constructor throw
     * JSONException. A missing or non-array key leaves its list empty, because optJSONArray gives
     * null and toList turns that into an empty list.
     */
    @Nullable
    public static VastVideoTracking fromJson(@Nullable String vastVideoTrackingJson) throws JSONException {
        if (vastVideoTrackingJson == null) {
            return null;
        }

        JSONObject creativeJsonObject = new JSONObject(vastVideoTrackingJson);

        VastVideoTracking result = new VastVideoTracking();

        // The copy loops add onto the fresh result's empty lists, so each list ends up holding
        // exactly its array's elements in order.
        for (String trackingImpression : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_IMPRESSION_TRACKER)))
            result.impressionTracker.add(trackingImpression);
        for (String start : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_START)))
            result.starts.add(start);
        for (String firstQuartile : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_FIRST_QUARTILE)))
            result.firstQuartiles.add(firstQuartile);
        for (String midpoint : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_MIDPOINT)))
            result.midPoints.add(midpoint);
        for (String thirdQuartile : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_THIRD_QUARTILE)))
            result.thirdQuartiles.add(thirdQuartile);
        for (String complete : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_COMPLETE)))
            result.completes.add(complete);
        for (String click : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_CLICK)))
            result.clicks.add(click);
        for (String creativeView : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_CREATIVE_VIEW)))
            result.creativeViews.add(creativeView);
        for (String close : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_CLOSE)))
            result.closes.add(close);
        // Each progress element is read as a string and then parsed again as its own JSON object,
        // which matches how toJson stores it. For example, the element text {"offset":5,"URL":"u"}
        // becomes Progress(5, "u").
        for (String progress : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_PROGRESS))) {
            Progress progressObject = Progress.fromJson(progress);
            result.progresses.add(progressObject);
        }
        for (String skip : VastVideoTracking.toList(creativeJsonObject.optJSONArray(VastVideoTracking.FIELD_SKIP)))
            result.skips.add(skip);

        return result;
    }

    /**
     * JSONObject.wrap only exists from API 19, which the KITKAT target marks. wrap turns each List
     * into a JSONArray of its strings, and an empty list becomes [].
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    public static String toJson(@Nullable VastVideoTracking vastVideoTracking) throws JSONException {
        if (vastVideoTracking == null) {
            return null;
        }
        JSONObject vastVideoTrackingJsonObject = new JSONObject();

        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_IMPRESSION_TRACKER, JSONObject.wrap(vastVideoTracking.impressionTracker));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_START, JSONObject.wrap(vastVideoTracking.starts));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_FIRST_QUARTILE, JSONObject.wrap(vastVideoTracking.firstQuartiles));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_MIDPOINT, JSONObject.wrap(vastVideoTracking.midPoints));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_THIRD_QUARTILE, JSONObject.wrap(vastVideoTracking.thirdQuartiles));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_COMPLETE, JSONObject.wrap(vastVideoTracking.completes));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_CLICK, JSONObject.wrap(vastVideoTracking.clicks));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_CREATIVE_VIEW, JSONObject.wrap(vastVideoTracking.creativeViews));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_CLOSE, JSONObject.wrap(vastVideoTracking.closes));
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_SKIP, JSONObject.wrap(vastVideoTracking.skips));

        // Progress entries are written as an array of JSON strings rather than nested objects, so
        // fromJson can read them back with toList and then Progress.fromJson. closeLinear URLs
        // collected into closes come back under close.
        JSONArray progressesList = new JSONArray();
        for (Progress progress : vastVideoTracking.progresses) {
            progressesList.put(Progress.toJson(progress));
        }
        vastVideoTrackingJsonObject.put(VastVideoTracking.FIELD_PROGRESS, progressesList);
        return vastVideoTrackingJsonObject.toString();
    }

    /**
     * Copies each element of the array as a string via getString, in index order. A null array
     * yields an empty, modifiable list, so callers never need a null check.
     */
    @NonNull
    private static List<String> toList(@Nullable JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        }
        return list;
    }

    /**
     * Same as the two-argument form with no prior instance, so it always returns a new object.
     */
    @Nullable
    public static VastVideoTracking getVastVideoTracking(@NonNull List<TrackingPixel> trackingPixels) {
        return getVastVideoTracking(null, trackingPixels);
    }

    /**
     * Sorts pixels by exact, case-sensitive name and appends their URLs. When oldVastVideoTracking
     * is given, that same object is changed and returned rather than a copy, so calling twice with
     * the same pixels stores every URL twice. Never returns null. For example, pixels named start,
     * closeLinear and foo add one URL to starts and one to closes, and foo is only logged.
     */
    @Nullable
    public static VastVideoTracking getVastVideoTracking(@Nullable VastVideoTracking oldVastVideoTracking, @NonNull List<TrackingPixel> trackingPixels) {
        VastVideoTracking latestVastVideoTracking = oldVastVideoTracking;
        if (oldVastVideoTracking == null)
            latestVastVideoTracking = new VastVideoTracking();

        for (TrackingPixel trackingPixel : trackingPixels) {
            DraraTixLog.d("trackingPixel - " + trackingPixel.getUrl());

            if ("impression".equals(trackingPixel.getName())) {
                latestVastVideoTracking.impressionTracker.add(trackingPixel.getUrl());
            } else if ("click".equals(trackingPixel.getName())) {
                latestVastVideoTracking.clicks.add(trackingPixel.getUrl());
            } else if ("start".equals(trackingPixel.getName())) {
                latestVastVideoTracking.starts.add(trackingPixel.getUrl());
            } else if ("firstQuartile".equals(trackingPixel.getName())) {
                latestVastVideoTracking.firstQuartiles.add(trackingPixel.getUrl());
            } else if ("midpoint".equals(trackingPixel.getName())) {
                latestVastVideoTracking.midPoints.add(trackingPixel.getUrl());
            } else if ("thirdQuartile".equals(trackingPixel.getName())) {
                latestVastVideoTracking.thirdQuartiles.add(trackingPixel.getUrl());
            } else if ("complete".equals(trackingPixel.getName())) {
                latestVastVideoTracking.completes.add(trackingPixel.getUrl());
            } else if ("creativeView".equals(trackingPixel.getName())) {
                latestVastVideoTracking.creativeViews.add(trackingPixel.getUrl());
            } else if ("close".equals(trackingPixel.getName()) || "closeLinear".equals(trackingPixel.getName())) {
                latestVastVideoTracking.closes.add(trackingPixel.getUrl());
            } else if ("progress".equals(trackingPixel.getName())) {
                latestVastVideoTracking.progresses.add(new Progress(trackingPixel.getOffset().intValue(), trackingPixel.getUrl()));
            } else if ("skip".equals(trackingPixel.getName())) {
                latestVastVideoTracking.skips.add(trackingPixel.getUrl());

            } else {
                // Pixels with unknown names are dropped after logging, so a new event type needs
                // both a branch here and a list to land in.
                DraraTixLog.d("not adding this to vastVideoTracking - " + trackingPixel.getUrl());
            }
        }

        return latestVastVideoTracking;
    }

    /**
     * An immutable pair of a playback offset and the URL for it. Value equality covers both
     * fields, which lets the outer equals compare progress lists.
     */
    public static class Progress {
        public final int offset;
        @NonNull
        public final String URL;

        /**
         * A missing or non-numeric offset reads as 0 through optInt. The URL comes from
         * Utils.optString under the key URL.
         */
        @Nullable
        public static Progress fromJson(@Nullable String progressJson) throws JSONException {
            if (progressJson == null) {
                return null;
            }

            JSONObject progressJsonObject = new JSONObject(progressJson);

            int offset = progressJsonObject.optInt("offset");
            String url = Utils.optString(progressJsonObject, "URL");

            return new Progress(offset, url);
        }

        /**
         * Writes the same offset and URL keys that fromJson reads.
         */
        @Nullable
        public static String toJson(@Nullable Progress progress) throws JSONException {
            if (progress == null) {
                return null;
            }

            JSONObject progressJsonObject = new JSONObject();
            progressJsonObject.put("offset", progress.offset);
            progressJsonObject.put("URL", progress.URL);

            return progressJsonObject.toString();
        }

        public Progress(int offset, @NonNull String URL) {
            this.offset = offset;
            this.URL = URL;
        }

        @Override
        @NonNull
        public String toString() {
            return "Progress{" +
                    "offset=" + offset +
                    ", URL='" + URL + '\'' +
                    '}';
        }

        /**
         * Equal when the class, offset and URL all match. A subclass instance is never equal,
         * because getClass is compared.
         */
        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Progress progress = (Progress) o;

            if (offset != progress.offset) return false;
            return URL != null ? URL.equals(progress.URL) : progress.URL == null;
        }

        /**
         * Combines offset and URL with the usual multiplier of 31, in step with equals. For offset
         * 5 and URL a: 31 * 5 + 97 = 252.
         */
        @Override
        public int hashCode() {
            int result = offset;
            result = 31 * result + (URL != null ? URL.hashCode() : 0);
            return result;
        }
    }

    /**
     * Compares every list in order with List.equals, so two instances holding the same URLs in a
     * different order are not equal. Progress lists rely on Progress.equals.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VastVideoTracking that = (VastVideoTracking) o;

        if (impressionTracker != null ? !impressionTracker.equals(that.impressionTracker) : that.impressionTracker != null)
            return false;
        if (starts != null ? !starts.equals(that.starts) : that.starts != null)
            return false;
        if (firstQuartiles != null ? !firstQuartiles.equals(that.firstQuartiles) : that.firstQuartiles != null)
            return false;
        if (midPoints != null ? !midPoints.equals(that.midPoints) : that.midPoints != null)
            return false;
        if (thirdQuartiles != null ? !thirdQuartiles.equals(that.thirdQuartiles) : that.thirdQuartiles != null)
            return false;
        if (completes != null ? !completes.equals(that.completes) : that.completes != null)
            return false;
        if (clicks != null ? !clicks.equals(that.clicks) : that.clicks != null)
            return false;
        if (creativeViews != null ? !creativeViews.equals(that.creativeViews) : that.creativeViews != null)
            return false;
        if (closes != null ? !closes.equals(that.closes) : that.closes != null)
            return false;
        if (progresses != null ? !progresses.equals(that.progresses) : that.progresses != null)
            return false;
        return skips != null ? skips.equals(that.skips) : that.skips == null;
    }

    /**
     * Built from the same lists as equals, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.asList(impressionTracker, starts, firstQuartiles, midPoints, thirdQuartiles,
                completes, clicks, creativeViews, closes, progresses, skips).hashCode();
    }
}
