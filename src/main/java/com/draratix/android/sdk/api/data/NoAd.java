/*
 * Holds the title text, colour and size read from a no-ad JSON object. fromJson takes an already
 * parsed JSONObject and reads every key optionally, so, unlike the other parsers, it declares no
 * JSONException.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.Utils;

import org.json.JSONObject;

/**
 * Wrapper for {@link NoAd} Object
 */
public final class NoAd {
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_TITLE_COLOR = "title_color";
    private static final String FIELD_TITLE_SIZE = "title_size";

    @Nullable
    public final String title;

    @Nullable
    public final String titleColor;

    public final int titleSize;

    public static NoAd fromJson(@NonNull JSONObject jsonObject) {
        final String title = Utils.optString(jsonObject, FIELD_TITLE);
        final String titleColor = Utils.optString(jsonObject, FIELD_TITLE_COLOR);
        // Defaults to 0 when title_size is missing or not numeric.
        final int titleSize = jsonObject.optInt(FIELD_TITLE_SIZE);

        return new NoAd(
                title,
                titleColor,
                titleSize
        );
    }

    public NoAd(@Nullable String title, @Nullable String titleColor, int titleSize) {
        this.title = title;
        this.titleColor = titleColor;
        this.titleSize = titleSize;
    }
}
