/*
 * Holds the styling of a user information form: title text, colors, size, background alpha, four
 * image lists and a footer. fromJson reads them from an already parsed JSONObject. Each image
 * array goes to ImageWrapper.fromJsonArray and the footer object to Footer.Companion.fromJson.
 * Everything is then handed to the constructor and kept as immutable public fields.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.footer.Footer;
import com.draratix.android.sdk.utility.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describe user form.
 */
public final class UserInfoForm {
    /* json fields */
    private static final String FIELD_TITLE_BACKGROUND_IMAGE = "title_background_image";
    private static final String FIELD_TITLE_TRANSITION_IMAGE = "title_transition_image";
    private static final String FIELD_SUBMIT_BUTTON_IMAGE = "submit_button_image";
    private static final String FIELD_BACKGROUND_IMAGE = "background_image";
    private static final String FIELD_BACKGROUND_COLOR = "background_color";
    private static final String FIELD_BACKGROUND_ALPHA = "background_alpha";
    private static final String FIELD_TITLE_COLOR = "title_color";
    private static final String FIELD_TITLE_SIZE = "title_size";
    private static final String FIELD_TITLE = "title";

    @Nullable
    public final String title;
    @Nullable
    public final String title_color;
    @Nullable
    public final String background_color;
    public final int title_size;
    public final float background_alpha;
    @NonNull
    public final List<ImageWrapper> background_image;
    @NonNull
    public final List<ImageWrapper> submit_button_image;
    @NonNull
    public final List<ImageWrapper> title_background_image;
    @NonNull
    public final List<ImageWrapper> title_transition_image;
    @NonNull
    public final Footer footer;

    /**
     * @param json json of UserInfoForm presentation.
     * @return UserInfoForm object.
     * @throws JSONException throws an exception if something goes wrong.
     */
    public static UserInfoForm fromJson(@NonNull JSONObject json) throws JSONException {
        String title = Utils.optString(json, FIELD_TITLE);
        String titleColor = Utils.optString(json, FIELD_TITLE_COLOR);
        // optInt gives 0 when title_size is absent or not numeric.
        int titleSize = json.optInt(FIELD_TITLE_SIZE);
        String backgroundColor = Utils.optString(json, FIELD_BACKGROUND_COLOR);
        // optDouble without a fallback returns NaN for a missing key, and the cast keeps it as
        // float NaN, which compares false to every number; 0.5 becomes 0.5f.
        float backgroundAlpha = (float) json.optDouble(FIELD_BACKGROUND_ALPHA);
        // optJSONArray returns null when an image key is absent or not an array, and that null is
        // passed straight to ImageWrapper.fromJsonArray.
        List<ImageWrapper> backgroundImage = ImageWrapper.fromJsonArray(json.optJSONArray(FIELD_BACKGROUND_IMAGE));
        List<ImageWrapper> submitButtonImage = ImageWrapper.fromJsonArray(json.optJSONArray(FIELD_SUBMIT_BUTTON_IMAGE));
        List<ImageWrapper> titleBackgroundImage = ImageWrapper.fromJsonArray(json.optJSONArray(FIELD_TITLE_BACKGROUND_IMAGE));
        List<ImageWrapper> titleTransitionImage = ImageWrapper.fromJsonArray(json.optJSONArray(FIELD_TITLE_TRANSITION_IMAGE));
        // The footer key is a literal rather than a constant; optJSONObject yields null when it is
        // missing or not an object, and that null is what Footer.Companion.fromJson receives.
        Footer footer = Footer.Companion.fromJson(json.optJSONObject("footer"));

        return new UserInfoForm(title, titleColor, backgroundColor, titleSize, backgroundAlpha, backgroundImage, submitButtonImage, titleBackgroundImage, titleTransitionImage, footer);
    }

    /**
     * Parameter order differs from field declaration order, with background_color before
     * title_size; values are assigned without null checks.
     */
    public UserInfoForm(@Nullable String title, @Nullable String title_color, @Nullable String background_color, int title_size,
                        float background_alpha, @NonNull List<ImageWrapper> background_image, @NonNull List<ImageWrapper> submit_button_image,
                        @NonNull List<ImageWrapper> title_background_image, @NonNull List<ImageWrapper> title_transition_image, @NonNull Footer footer) {
        this.title = title;
        this.title_color = title_color;
        this.background_color = background_color;
        this.title_size = title_size;
        this.background_alpha = background_alpha;
        this.background_image = background_image;
        this.submit_button_image = submit_button_image;
        this.title_background_image = title_background_image;
        this.title_transition_image = title_transition_image;
        this.footer = footer;
    }
}
