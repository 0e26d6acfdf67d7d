/*
 * Holds one label and value pair, parsed from a JSON object with the capitalized keys Label and
 * Value.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Value {
    /**
     * @param json json of Value presentation.
     * @return Value object.
     * @throws JSONException throws an exception if something goes wrong.
     */
    @NonNull
    public static Value fromJson(@NonNull String json) throws JSONException {
        // Throws JSONException unless the text is a JSON object, so RequiredInformation passes
        // each element's JSON text here rather than a bare string.
        JSONObject jsonObject = new JSONObject(json);
        String label = Utils.optString(jsonObject, FIELD_LABEL);
        String value = Utils.optString(jsonObject, FIELD_VALUE);
        return new Value(label, value);
    }

    @Nullable
    public final String label;
    @Nullable
    public final String value;

    /* json fields */
    public static final String FIELD_LABEL = "Label";
    public static final String FIELD_VALUE = "Value";

    public Value(@Nullable String label, @Nullable String value) {
        this.label = label;
        this.value = value;
    }
}
