/*
 * Reads an Image nested under an "image" key, either from one JSON object or from each element of
 * a JSON array. fromJsonArray turns each array element back into text and passes it to fromJson,
 * which calls Image.fromJson.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImageWrapper {
    private static final String FIELD_IMAGE = "image";

    @NonNull
    public final Image image;

    @Nullable
    public static ImageWrapper fromJson(@Nullable String jsonStr) throws JSONException {
        // Null input yields null instead of an exception, so callers must check the result.
        if (jsonStr == null) {
            return null;
        }

        final JSONObject jsonObject = new JSONObject(jsonStr);

        return new ImageWrapper(
                Image.fromJson(
                        jsonObject.getJSONObject(FIELD_IMAGE).toString()
                )
        );
    }

    @NonNull
    public static List<ImageWrapper> fromJsonArray(@Nullable JSONArray jsonArray) throws JSONException {
        List<ImageWrapper> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ImageWrapper imageWrapper = ImageWrapper.fromJson(jsonArray.get(i).toString());
                list.add(imageWrapper);
            }
        }
        return list;
    }

    public ImageWrapper(@NonNull Image image) {
        this.image = image;
    }
}
