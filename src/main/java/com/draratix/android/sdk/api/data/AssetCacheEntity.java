/*
 * Records the caching state of one asset: its length, failure count, last cache date, completion
 * flag, URL, and the ids of the preloaded offers that use it. fromJson and toJson convert between
 * this object and a JSON object with capitalised keys, so an entity can be stored as text and read
 * back. All fields are public and mutable, and callers update them between those two calls.
 */
package com.draratix.android.sdk.api.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.Utils;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type used to represent an Asset Cache Entry
 */

@SuppressWarnings("WeakerAccess")
public class AssetCacheEntity {
    private static final String FIELD_LENGTH = "Length";
    private static final String FIELD_ASSET_CACHING_FAILURES = "AssetCachingFailures";
    private static final String FIELD_LAST_CACHE_DATE = "LastCacheDate";
    private static final String FIELD_CACHE_COMPLETE = "CacheComplete";
    private static final String FIELD_ASSET_URL = "Asset_URL";
    private static final String FIELD_PRELOADED_OFFERS = "PreloadedOffers";

    /**
     * Field for Caching Failures
     */
    public int assetCachingFailures = 0;

    /**
     * Field indicating if cache is complete or not
     */
    public boolean cacheComplete = false;

    /**
     * Field for OffersToPreloadIds
     */
    @NonNull
    public HashSet<String> offersToPreloadIdSet = new HashSet<>(3);

    /**
     * Field for Assets Length
     */
    public long length;

    /**
     * Field for Last Caching Date
     */
    @Nullable
    public String lastCacheDate;

    /**
     * Field for Asset URL
     */
    @Nullable
    public String assetUrl;

    /**
     * Parses a JSON {@link String} and returns an {@link AssetCacheEntity}
     * @param assetJSONString with all the fields
     * @return {@link AssetCacheEntity}
     */
    @NonNull
    public static AssetCacheEntity fromJson(@NonNull String assetJSONString) throws JSONException {
        // Numeric and boolean keys fall back to 0 or false when missing, so only text that is not
        // a JSON object, or a bad array element, makes this throw.
        JSONObject jsonObject = new JSONObject(assetJSONString);
        AssetCacheEntity resultEntity = new AssetCacheEntity();

        resultEntity.length = jsonObject.optLong(FIELD_LENGTH);
        resultEntity.assetCachingFailures = jsonObject.optInt(FIELD_ASSET_CACHING_FAILURES);
        resultEntity.lastCacheDate = Utils.optString(jsonObject, FIELD_LAST_CACHE_DATE);
        resultEntity.cacheComplete = jsonObject.optBoolean(FIELD_CACHE_COMPLETE);
        resultEntity.assetUrl = Utils.optString(jsonObject, FIELD_ASSET_URL);
        JSONArray offersArray = jsonObject.optJSONArray(FIELD_PRELOADED_OFFERS);
        if (offersArray != null) {
            // Example: a PreloadedOffers array ["a","a","b"] leaves two ids in the set.
            for(int i=0; i<offersArray.length(); i++) {
                resultEntity.offersToPreloadIdSet.add(offersArray.getString(i));
            }
        }

        return resultEntity;
    }

    /**
     * Made from AssetCacheEntity
     * @param entity - entity to serialize
     * @return Entity Made into JSON Object
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @NonNull public static JSONObject toJson(AssetCacheEntity entity) throws JSONException {
        JSONObject dictionary = new JSONObject();

        dictionary.put(FIELD_LENGTH, entity.length);
        dictionary.put(FIELD_ASSET_CACHING_FAILURES, entity.assetCachingFailures);
        // A null date or URL is left out of the output, because put with a null value removes the
        // key.
        dictionary.put(FIELD_LAST_CACHE_DATE, entity.lastCacheDate);
        dictionary.put(FIELD_CACHE_COMPLETE, entity.cacheComplete);
        dictionary.put(FIELD_ASSET_URL, entity.assetUrl);
        // wrap turns the HashSet into a JSONArray, which fromJson reads back through optJSONArray;
        // the order of the ids is not fixed.
        dictionary.put(FIELD_PRELOADED_OFFERS, JSONObject.wrap(entity.offersToPreloadIdSet));
        return dictionary;
    }
}
