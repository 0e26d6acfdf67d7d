/*
 * Parses the ad's UI section into an optional user-info form and an optional no-ad component, each
 * built only when its key is present.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describe ui components of ad.
 */
public final class UiComponents {
    private static final String FIELD_NO_AD = "no_ad";
    private static final String FIELD_USER_INFO_FORM = "user_info_form";

    @Nullable
    public final UserInfoForm userInfoForm;
    @Nullable
    public final NoAd noAd;

    /**
     * @param uiJson json of UiComponents presentation.
     * @return UiComponents object.
     * @throws JSONException throws an exception if something goes wrong.
     */
    @Nullable
    public static UiComponents fromJson(@Nullable String uiJson) throws JSONException {
        if (uiJson == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(uiJson);

        // has() decides presence, so an absent key leaves the field null without calling the
        // nested parser; a present key whose value is not an object throws JSONException.
        UserInfoForm userInfoForm = jsonObject.has(FIELD_USER_INFO_FORM) ? UserInfoForm.fromJson(jsonObject.getJSONObject(FIELD_USER_INFO_FORM)) : null;
        NoAd noAd = jsonObject.has(FIELD_NO_AD) ? NoAd.fromJson(jsonObject.getJSONObject(FIELD_NO_AD)) : null;
        return new UiComponents(noAd, userInfoForm);
    }

    /**
     * Takes noAd before userInfoForm, the reverse of the field order, so callers must pass
     * arguments in this order.
     */
    UiComponents(@Nullable NoAd noAd, @Nullable UserInfoForm userInfoForm) {
        this.userInfoForm = userInfoForm;
        this.noAd = noAd;
    }
}
