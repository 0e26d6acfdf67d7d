/*
 * Turns one ad's JSON text into an immutable Ad plus a nested CancellationDialog, and wraps the
 * outcome in a Result so callers get either the Ad or the exception rather than a thrown error.
 * fromJson reads every key with defaults, builds the header, footer and dialog sub-objects, then
 * passes everything to the long constructor. That constructor delegates to the shorter one and
 * then sets the two non-final fields. Only transactionId changes after construction, through
 * setTransactionId.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.core.DependencyHolder;
import com.draratix.android.sdk.footer.Footer;
import com.draratix.android.sdk.header.WebTrafficHeader;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixProperties;
import com.draratix.android.sdk.utility.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Serializable {
    private static final String FIELD_ID = "id";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_CATALOG_FRAME_URL = "catalog_frame_url";
    private static final String FIELD_REWARD_ID = "reward_id";
    private static final String FIELD_REWARD_TEXT = "reward_text";
    private static final String FIELD_REWARD_TOKEN = "reward_token";
    private static final String FIELD_REWARD_QUANTITY = "reward_quantity";
    private static final String FIELD_SHOW_CLOSE_BUTTON = "show_close_button";
    private static final String FIELD_OFFER_INITIATION_TIMEOUT = "offer_initiation_timeout_in_seconds";
    private static final String FIELD_PRELOAD_MRAID_PAGE_READY_TIMEOUT = "preloaded_mraid_page_ready_timeout";
    private static final String FIELD_SKIP_PROSCENIUM = "skip_proscenium";
    private static final String FIELD_SKIP_THANK_YOU_SCREEN = "skip_thank_you_screen";
    private static final String FIELD_ALLOWED_ORIENTATION = "allowed_orientation";
    private static final String FIELD_CANCELLATION_DIALOG = "cancellation_dialog";
    private static final String FIELD_WEBVIEW_TIMEOUT = "webview_timeout";
    private static final String FIELD_RELAY_PROMISE_TOKEN = "relay_promise_token";
    private static final String FIELD_HEADER = "web_traffic_header";
    /**
     * Appended to DraraTixProperties.getBaseUrl() to form the value passed to URL validation for
     * catalogFrameUrl.
     */
    protected static final String PLAYER = "embedded_offers/player";
    private static final String FIELD_PRELOAD_PLAYER_URL = "preload_player_url";
    private static final String FIELD_FOOTER = "footer";

    @Nullable
    private final WebTrafficHeader webTrafficHeader;

    @NonNull
    private final Footer footer;

    @NonNull
    final String id;

    @Nullable
    final String title;

    @Nullable
    public final String description;

    @NonNull
    public final String type;

    @Nullable
    public final String catalogFrameUrl;

    @Nullable
    final String rewardId;

    @Nullable
    final String rewardText;

    @Nullable
    final String rewardToken;

    /**
     * Parsed with optInt and no default, so a missing key gives 0.
     */
    final int rewardQuantity;

    public final boolean showCloseButton;

    public final boolean skipProscenium;

    public final boolean skipThankYouScreen;

    @Nullable
    public final String allowedOrientation;

    @Nullable
    public final CancellationDialog cancellationDialog;

    public final boolean relayPromiseToken;

    /**
     * Read from offer_initiation_timeout_in_seconds; defaults to 8 when the key is absent.
     */
    public final int offerInitiationTimeout;

    /**
     * Defaults to offerInitiationTimeout, so it follows that value unless its own key is present.
     */
    final int preloadMraidPageReadyTimeout;

    /**
     * Not part of the JSON; stays null until setTransactionId is called.
     */
    @Nullable
    private String transactionId;

    /**
     * Parses an {@link Ad} from a JSON {@link String}.
     * @param jsonString the json string representing the ad.
     * @return result holding the parsed Ad or the exception thrown while parsing.
     */
    @NonNull
    public static Result<Ad> fromJson(@NonNull String jsonString) {
        return fromJson(jsonString, false);
    }

    /**
     * Parses an {@link Ad} from a JSON {@link String}.
     * @param jsonString the json string representing the ad.
     * @param devModeOn passed on to the URL validation
     * @return result holding the parsed Ad or the exception thrown while parsing.
     */
    @NonNull
    public static Result<Ad> fromJson(@NonNull String jsonString, boolean devModeOn) {
        // Exactly one of ad and exception ends up non-null, and both go into the returned Result.
        Ad ad = null;
        Exception exception = null;

        // Any JSONException or RuntimeException in the block, including one from a nested parser,
        // drops the whole ad; nothing is partly built.
        try {
            JSONObject adObject = new JSONObject(jsonString);

            // The only required key: getString throws JSONException when id is absent, which sends
            // control to the catch block.
            String id = adObject.getString(FIELD_ID);
            String title = Utils.optString(adObject, FIELD_TITLE);
            String description = Utils.optString(adObject, FIELD_DESCRIPTION);
            String type = Utils.optString(adObject, FIELD_TYPE);
            // catalogFrameUrl gets the base URL plus PLAYER as the third argument, while
            // preloadPlayerUrl below gets null there; both receive devModeOn.
            String catalogFrameUrl = Utils.getValidatedUrlString(adObject, FIELD_CATALOG_FRAME_URL, DraraTixProperties.getBaseUrl()+PLAYER, devModeOn);
            String rewardId = Utils.optString(adObject, FIELD_REWARD_ID);
            String rewardText = Utils.optString(adObject,FIELD_REWARD_TEXT);
            String rewardToken = Utils.optString(adObject, FIELD_REWARD_TOKEN);
            int rewardQuantity = adObject.optInt(FIELD_REWARD_QUANTITY);
            boolean showCloseButton = adObject.optBoolean(FIELD_SHOW_CLOSE_BUTTON);
            // Booleans read with optBoolean default to false, and ints read with optInt and no
            // default fall back to 0.
            int offerInitiationTimeout = adObject.optInt(FIELD_OFFER_INITIATION_TIMEOUT, 8);
            // Example: with offer_initiation_timeout_in_seconds = 12 and no
            // preloaded_mraid_page_ready_timeout, both timeouts become 12; with neither key, both
            // become 8.
            int preloadMraidPageReadyTimeout = adObject.optInt(FIELD_PRELOAD_MRAID_PAGE_READY_TIMEOUT, offerInitiationTimeout);
            boolean skipProscenium = adObject.optBoolean(FIELD_SKIP_PROSCENIUM);
            boolean skipThankYouScreen = adObject.optBoolean(FIELD_SKIP_THANK_YOU_SCREEN);
            String allowedOrientation = Utils.optString(adObject, FIELD_ALLOWED_ORIENTATION);
            boolean relayPromiseToken = adObject.optBoolean(FIELD_RELAY_PROMISE_TOKEN);
            // webviewTimeout defaults to 1200 when the key is missing.
            int webviewTimeout = adObject.optInt(FIELD_WEBVIEW_TIMEOUT, 1200);
            String preloadPlayerUrl = Utils.getValidatedUrlString(adObject,FIELD_PRELOAD_PLAYER_URL,  null, devModeOn);

            // The dialog is read as a string and parsed again, so a non-null value that is not
            // valid JSON object text throws JSONException and fails the whole ad.
            CancellationDialog cancellationDialog =
                    CancellationDialog.fromJson(Utils.optString(adObject, FIELD_CANCELLATION_DIALOG));

            WebTrafficHeader webTrafficHeader =
                    WebTrafficHeader.Companion.fromJson(adObject.optJSONObject(FIELD_HEADER));

            // The header is parsed first because the footer may copy its background colour below.
            Footer footer = Footer.Companion.fromJson(adObject.optJSONObject(FIELD_FOOTER));

            // Only nav-only footers on ads whose type is exactly "web_traffic" take the header's
            // background colour; in all other cases the footer keeps its parsed colour.
            if (footer.getNavOnly() && type != null && type.equals("web_traffic")) {
                footer.setBgColor(webTrafficHeader.getBgColor());
            }

            // Calls the 21-argument constructor so that webviewTimeout and preloadPlayerUrl are
            // set as well.
            ad = new Ad(
                    id,
                    title,
                    description,
                    type,
                    catalogFrameUrl,
                    rewardId,
                    rewardText,
                    rewardToken,
                    rewardQuantity,
                    showCloseButton,
                    offerInitiationTimeout,
                    skipProscenium,
                    skipThankYouScreen,
                    allowedOrientation,
                    webviewTimeout,
                    relayPromiseToken,
                    preloadPlayerUrl,
                    preloadMraidPageReadyTimeout,
                    cancellationDialog,
                    webTrafficHeader,
                    footer
            );
        } catch (RuntimeException | JSONException e) {
            DraraTixLog.e("Exception was thrown parsing Ad: ", e);
            // Besides logging, each parse failure is sent as a JSON-parsing client error that
            // carries the exception message.
            DependencyHolder.INSTANCE.getClientErrorController().sendClientError(DraraTixErrorType.HYPRErrorTypeJSONParsingFailure, e.getMessage(),2);
            exception = e;
        }

        // Callers must check the Result, because ad is null whenever exception is set.
        return new Result<>(ad, exception);
    }

    /**
     * Preload player URL, if present
     */
    @Nullable
    public String preloadPlayerUrl;

    /**
     * Timeout for the WebView
     */
    int webviewTimeout;

    /**
     * Full constructor used by fromJson; it adds webviewTimeout and preloadPlayerUrl to the
     * shorter constructor's fields.
     */
    Ad(
            @NonNull String id,
            @Nullable String title,
            @Nullable String description,
            @Nullable String type,
            @Nullable String catalogFrameUrl,
            @Nullable String rewardId,
            @Nullable String rewardText,
            @Nullable String rewardToken,
            int rewardQuantity,
            boolean showCloseButton,
            int offerInitiationTimeout,
            boolean skipProscenium,
            boolean skipThankYouScreen,
            @Nullable String allowedOrientation,
            int webviewTimeout,
            boolean relayPromiseToken,
            @Nullable String preloadPlayerUrl,
            int preloadMraidPageReadyTimeout,
            @Nullable CancellationDialog cancellationDialog,
            @NonNull WebTrafficHeader webTrafficHeader,
            @NonNull Footer footer
    ) {
        // Delegation must come first in a Java constructor, which is why the two extra fields are
        // non-final and assigned afterwards.
        this(id, title, description, type, catalogFrameUrl, rewardId, rewardText, rewardToken, rewardQuantity, showCloseButton, offerInitiationTimeout, skipProscenium, skipThankYouScreen, allowedOrientation, relayPromiseToken, preloadMraidPageReadyTimeout, cancellationDialog, webTrafficHeader, footer);
        // Objects built only through the shorter constructor keep webviewTimeout at 0 and
        // preloadPlayerUrl at null.
        this.webviewTimeout = webviewTimeout;
        this.preloadPlayerUrl = preloadPlayerUrl;
    }

    /**
     * Sets every final field; it is the single place where they are assigned.
     */
    Ad(
            @NonNull String id,
            @Nullable String title,
            @Nullable String description,
            @NonNull String type,
            @Nullable String catalogFrameUrl,
            @Nullable String rewardId,
            @Nullable String rewardText,
            @Nullable String rewardToken,
            int rewardQuantity,
            boolean showCloseButton,
            int offerInitiationTimeout,
            boolean skipProscenium,
            boolean skipThankYouScreen,
            @Nullable String allowedOrientation,
            boolean relayPromiseToken,
            int preloadMraidPageReadyTimeout,
            @Nullable CancellationDialog cancellationDialog,
            @NonNull WebTrafficHeader webTrafficHeader,
            @NonNull Footer footer
    ) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.type = type;
        this.catalogFrameUrl = catalogFrameUrl;
        this.rewardId = rewardId;
        this.rewardText = rewardText;
        this.rewardToken = rewardToken;
        this.rewardQuantity = rewardQuantity;
        this.showCloseButton = showCloseButton;
        this.offerInitiationTimeout = offerInitiationTimeout;
        this.skipProscenium = skipProscenium;
        this.skipThankYouScreen = skipThankYouScreen;
        this.allowedOrientation = allowedOrientation;
        this.relayPromiseToken = relayPromiseToken;
        this.preloadMraidPageReadyTimeout = preloadMraidPageReadyTimeout;
        this.cancellationDialog = cancellationDialog;
        this.webTrafficHeader = webTrafficHeader;
        this.footer = footer;
    }

    /**
     *  Setter for transaction ID
     * @param id the transaction ID
     */
    public void setTransactionId(@NonNull String id) {
        // Overwrites any earlier value, so the last call wins.
        this.transactionId = id;
    }

    /**
     *  Getter for transaction ID
     * @return the transaction ID, or null if not set
     */
    @Nullable
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Getter for Title
     */
    @Nullable
    public String getTitle() { return title; }

    /**
     * Getter for Reward Token
     */
    @Nullable
    public String getRewardToken() { return rewardToken; }

    /**
     * Getter for Webview Timeout
     */
    public int getWebviewTimeout() {
        return webviewTimeout;
    }

    /**
     * Returns the MRAID page-ready timeout, which equals offerInitiationTimeout unless the JSON
     * set its own value.
     */
    public int getPreloadMraidPageReadyTimeout() {
        return preloadMraidPageReadyTimeout;
    }

    @NonNull
    public WebTrafficHeader getWebTrafficHeader() {
        return webTrafficHeader;
    }

    @NonNull
    public Footer getFooter() {
        return footer;
    }

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Texts for a cancellation dialog; it is Serializable so that it can travel inside a
     * serialized Ad.
     */
    public static class CancellationDialog implements Serializable {
        private static final String FIELD_MESSAGE = "message";
        private static final String FIELD_EXIT = "exit";
        private static final String FIELD_CONTINUE = "continue";

        @Nullable
        public final String messageText;

        @Nullable
        public final String exitText;

        @Nullable
        public final String continueText;

        /**
         * Returns null for null input instead of throwing, so an ad without a cancellation_dialog
         * key still parses.
         */
        @Nullable
        public static CancellationDialog fromJson(@Nullable String jsonString) throws JSONException {
            CancellationDialog cancellationDialog = null;

            if (jsonString != null) {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Each of the three texts is read independently; no key is required.
                String message = Utils.optString(jsonObject, FIELD_MESSAGE);
                String exitText = Utils.optString(jsonObject, FIELD_EXIT);
                String continueText = Utils.optString(jsonObject, FIELD_CONTINUE);
                cancellationDialog = new CancellationDialog(message, exitText, continueText);
            }

            return cancellationDialog;
        }

        public CancellationDialog(
                @Nullable String messageText,
                @Nullable String exitText,
                @Nullable String continueText
        ) {
            this.messageText = messageText;
            this.exitText = exitText;
            this.continueText = continueText;
        }
    }
}
