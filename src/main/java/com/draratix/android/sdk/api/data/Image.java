/*
 * Holds one image's URL, size, position, tiling flag and scale, read from a JSON object. url,
 * width, height, x, y and scale are required, so fromJson throws JSONException when any of them is
 * missing. getScale replaces a non-positive scale with 1.0.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for {@link Image} Object.
 */

@SuppressWarnings("WeakerAccess")
public final class Image {
    private static final String FIELD_URL = "url";
    private static final String FIELD_WIDTH = "width";
    private static final String FIELD_HEIGHT = "height";
    private static final String FIELD_X = "x";
    private static final String FIELD_Y = "y";
    private static final String FIELD_TILED = "tiled";
    private static final String FIELD_SCALE = "scale";

    /**
     * Always "low"; it is not read from the JSON.
     */
    public final String density = "low";

    @NonNull
    public final String url;
    public final int width;
    public final int height;
    public final int x;
    public final int y;
    public final boolean tiled;
    public final float scale;

    public static Image fromJson(@NonNull String jsonStr) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonStr);

        final String url = jsonObject.getString(FIELD_URL);
        final int width = jsonObject.getInt(FIELD_WIDTH);
        final int height = jsonObject.getInt(FIELD_HEIGHT);
        final int x = jsonObject.getInt(FIELD_X);
        final int y = jsonObject.getInt(FIELD_Y);
        // Only the integer 1 makes the image tiled; a missing key, 0 or 2 all give false.
        final boolean tiled = jsonObject.optInt(FIELD_TILED, 0) == 1;
        // A present but zero or negative scale is accepted here, and getScale below treats it as
        // 1.0.
        final float scale = (float) jsonObject.getDouble(FIELD_SCALE);

        return new Image(
                url,
                width,
                height,
                x,
                y,
                tiled,
                scale
        );
    }

    public final float getScale() {
        final float defaultScale = 1.0f;
        // Example: a scale of 0 or -2 returns 1.0f, while 1.5 returns 1.5f.
        if (this.scale > 0) {
            return scale;
        }
        return defaultScale;
    }

    public Image(
            @NonNull String url,
            int width,
            int height,
            int x,
            int y,
            boolean tiled,
            float scale
    ) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.tiled = tiled;
        this.scale = scale;
    }

}
