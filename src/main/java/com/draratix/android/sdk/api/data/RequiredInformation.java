/*
 * Describes one input a user must supply, parsed from JSON: a name, title, hint, input Type, a
 * list of selectable Values and optional integer bounds. fromJson builds the immutable part
 * through the constructor, then applies min and max through their setters, which also raise the
 * matching exists flags so an unset bound can be told apart from zero.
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

/**
 * This class describe required information.
 */
public final class RequiredInformation {
    /* json fields */
    private static final String FIELD_HINT = "hint";
    private static final String FIELD_MAX = "max";
    private static final String FIELD_MIN = "min";
    private static final String FIELD_NAME = "Name";
    private static final String FIELD_TITLE = "Title";
    private static final String FIELD_TYPE = "Type";
    private static final String FIELD_VALUES = "Values";


    @Nullable
    public final String name;
    @Nullable
    public final String title;
    @NonNull
    public final Type type;
    @NonNull
    public final List<Value> values;
    @Nullable
    public final String hint;

    private int min;
    /**
     * These flags separate a real bound from the int default: getMin returns 0 both when no bound
     * was set and when min is 0, so callers check isMinExist first.
     */
    private boolean minExist;
    private int max;
    private boolean maxExist;

    /**
     * @param json json of required information presentation.
     * @return required information object.
     * @throws JSONException throws an exception if something goes wrong.
     */
    @NonNull
    public static RequiredInformation fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String name = Utils.optString(jsonObject, FIELD_NAME);
        String title = Utils.optString(jsonObject, FIELD_TITLE);
        // Enum.valueOf needs an exact constant name such as "NaturalNumber"; any other text throws
        // IllegalArgumentException and a null name throws NullPointerException, neither of which
        // is a JSONException.
        Type type = Type.valueOf(Utils.optString(jsonObject, FIELD_TYPE));
        String hint = Utils.optString(jsonObject, FIELD_HINT);

        List<Value> values = new ArrayList<>();
        JSONArray valuesJsonArray = jsonObject.optJSONArray(FIELD_VALUES);
        if (valuesJsonArray != null) {
            for (int i = 0; i < valuesJsonArray.length(); i++) {
                Object value = valuesJsonArray.get(i);
                // Each element is turned back into text and parsed again by Value.fromJson, so an
                // element that is not a JSON object, or the text of one, fails there with
                // JSONException.
                Value objectValue = Value.fromJson(value.toString());
                values.add(objectValue);
            }
        }

        RequiredInformation requiredInformation = new RequiredInformation(name, title, type, values, hint);

        // has() guards getInt, so a missing bound leaves its flag false while a present but
        // non-numeric bound throws JSONException; for example, {"min":1,"max":5} sets both flags.
        if (jsonObject.has(FIELD_MIN)) {
            requiredInformation.setMin(jsonObject.getInt(FIELD_MIN));
        }
        if (jsonObject.has(FIELD_MAX)) {
            requiredInformation.setMax(jsonObject.getInt(FIELD_MAX));
        }

        return requiredInformation;
    }

    public RequiredInformation(@Nullable String name, @Nullable String title, @NonNull Type type, @NonNull List<Value> values,
                               @Nullable String hint) {
        this.name = name;
        this.title = title;
        this.type = type;
        this.values = values;
        this.hint = hint;
    }

    public final int getMin() {
        return min;
    }

    public final void setMin(int min) {
        this.min = min;
        this.minExist = true;
    }

    public final int getMax() {
        return max;
    }

    public final void setMax(int max) {
        this.max = max;
        this.maxExist = true;
    }

    public final boolean isMinExist() {
        return minExist;
    }

    public final boolean isMaxExist() {
        return maxExist;
    }

    /**
     * The type of input.
     */
    public enum Type {
        Date,
        SingleSelectSet,
        NaturalNumber
    }
}
