/*
 * Exposes ad-session parameters to JavaScript running in a WebView and sends tracking events to
 * server endpoints. Constructing EventController registers it on the WebView, so page scripts can
 * pull the collected parameters as a JSON string. Four endpoint URLs start as the base URL plus a
 * fixed path, and setters can replace them with values that pass Utils.isValidUrl. The send
 * methods build a JSON body, create a POST or PUT through HttpRequest and enqueue it. Only offer
 * completion reports its outcome, through the OnComplete callback.
 */
package com.draratix.android.sdk.analytics

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.draratix.android.sdk.core.DependencyHolder
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.HttpRequest
import com.draratix.android.sdk.utility.DraraTixErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import com.draratix.android.sdk.utility.Utils
import okhttp3.hyprmx.Call
import okhttp3.hyprmx.Callback
import okhttp3.hyprmx.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Controller responsible for javascript interface that tracking events will be on
 */
internal class EventController(
    val webView: WebView,
    val baseParameters: ParameterCollectorIf,
    val clientErrorController: ClientErrorControllerIf
) : BaseParamJSListener {
    companion object {
        const val JSNAME = "HYPRRequestParamListener"
        const val OFFER_COMPLETE = "offer_completion/complete"
        const val SHARINGS_CREATE = "sharings"
        const val VIEWING = "viewings"
        const val WEB_TRAFFIC_URL_VISITS_CREATE = "web_traffic_url_visits"
        const val PARAM_VIEWING_ID = "viewing_id"
        const val PARAM_URL = "url"
    }

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so this runs
        // before the URL properties below are set; the bridge methods only read baseParameters,
        // which the constructor has already assigned.
        webView.addJavascriptInterface(this, JSNAME)
    }

    /**
     * Plain concatenation adds no separator, so each path is joined to whatever getBaseUrl
     * returns, exactly as it is.
     */
    var completionUrl: String = DraraTixProperties.getBaseUrl() + OFFER_COMPLETE
    var sharingUrl: String = DraraTixProperties.getBaseUrl() + SHARINGS_CREATE
    var durationUpdateUrl: String = DraraTixProperties.getBaseUrl() + VIEWING
    var webTrafficVisitUrl: String =
        DraraTixProperties.getBaseUrl() + WEB_TRAFFIC_URL_VISITS_CREATE

    /**
     * Retrieve tracking parameters object.
     *
     * @return A JSONObject array stringified object containing base parameters
     * and all decorators parameters.
     */
    @JavascriptInterface
    override fun getTrackingParams(): String {
        // Builds a fresh parameter object on every call, so scripts see current values rather than
        // a cached snapshot.
        return baseParameters.getParameters().toString()
    }

    /**
     * Retrieve catalog frame parameters object.
     * @return A JSONObject stringified object containing base parameters
     * and all decorators parameters.
     */
    @JavascriptInterface
    override fun getCatalogFrameParams(): String {
        // Returns the same content as getTrackingParams.
        return baseParameters.getParameters().toString()
    }

    /**
     * Sets the sharing endpoint
     *
     * @param sharingEndpoint new sharing endpoint
     */
    fun setSharingEndpoint(sharingEndpoint: String) {
        // A rejected value leaves the previous URL in place and is reported instead; the other
        // three setters follow the same rule.
        if (Utils.isValidUrl(sharingEndpoint)) {
            sharingUrl = sharingEndpoint
        } else {
            reportInvalidEndpoint(sharingEndpoint)
        }
    }

    /**
     * Sets the completion endpoint
     *
     * @param completionEndpoint new completion endpoint
     */
    fun setCompletionEndpoint(completionEndpoint: String) {
        if (Utils.isValidUrl(completionEndpoint)) {
            completionUrl = completionEndpoint
        } else {
            reportInvalidEndpoint(completionEndpoint)
        }
    }

    /**
     * Sets the duration update endpoint
     *
     * @param durationUpdateEndpoint new duration update endpoint
     */
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        if (Utils.isValidUrl(durationUpdateEndpoint)) {
            durationUpdateUrl = durationUpdateEndpoint
        } else {
            reportInvalidEndpoint(durationUpdateEndpoint)
        }
    }

    /**
     * Sets the web traffic visit endpoint
     *
     * @param webTrafficVisitEndpoint new web traffic visit endpoint
     */
    fun setWebTrafficVisitEndpoint(webTrafficVisitEndpoint: String) {
        if (Utils.isValidUrl(webTrafficVisitEndpoint)) {
            webTrafficVisitUrl = webTrafficVisitEndpoint
        } else {
            reportInvalidEndpoint(webTrafficVisitEndpoint)
        }
    }

    /**
     * Reports an invalid endpoint
     *
     * @param invalidEndpoint the endpoint
     */
    private fun reportInvalidEndpoint(invalidEndpoint: String) {
        // The message embeds the rejected string so the report shows exactly what was refused.
        clientErrorController.sendClientError(
            DraraTixErrorType.HYPRErrorInvalidEndpoint,
            "Invalid Endpoint: $invalidEndpoint",
            4
        )
    }

    /**
     * Sends a POST request to create a web traffic visit record
     *
     * @param url the url that was visited
     * @param viewingId the viewing_id of the ad session
     */
    fun sendTrackWebViewImpression(url: String, viewingId: String) {
        // sendOfferCompletionRequest has no such check, unlike the other three send methods.
        Utils.assertRunningOnMainThread()
        try {
            val params = baseParameters.getParameters()

            // JSONObject.put replaces existing keys, so these two values win over any same-named
            // base parameter.
            params.put(PARAM_URL, url)
            params.put(PARAM_VIEWING_ID, viewingId)

            val trafficVisitRequest = HttpRequest.createPost(webTrafficVisitUrl, params)
            // Fire-and-forget: no callback, so a failed visit record is neither retried nor
            // reported.
            trafficVisitRequest.enqueue() // nothing to do on response
        } catch (e: JSONException) {
            Utils.assertThisShouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            // The event is dropped after logging; the caller is not told.
            DraraTixLog.e("Error sending webview impression: ${e.message}")
        }
    }

    /**
     * Sends a POST request to tell the server the video finished
     *
     * @param uid user id
     * @param rewardToken reward token
     * @param token webview token
     * @param viewing_id session identifier
     * @param distributorId distributor id
     */
    fun sendOfferCompletionRequest(
        uid: String,
        rewardToken: String,
        token: String,
        viewing_id: String,
        distributorId: String,
        callback: OnComplete<Boolean>
    ) {
        try {
            // Unlike the sharing and duration requests, this body starts from the full base
            // parameters and adds the five session fields.
            val params = baseParameters.getParameters().apply {
                put("uid", uid)
                put("reward_token", rewardToken)
                put("token", token)
                put("viewing_id", viewing_id)
                put("distributorId", distributorId)
            }

            val request = HttpRequest.createPost(completionUrl, params)
            request.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        DraraTixLog.d("Successfully sent offer completion request")

                        // 202 lies inside the 2xx range that isSuccessful accepts, so this case
                        // reports a client error and still reaches onSuccess(true).
                        if (response.code() == 202) {
                            DependencyHolder.clientErrorController?.sendClientError(
                                DraraTixErrorType.HYPRErrorTypePostOfferQuestionsNotSupported,
                                "202 response from offer completion request.",
                                5
                            )
                        }
                        callback.onSuccess(true, response)
                    } else {
                        DraraTixLog.e("Failed to make http request. response: $response")
                        // Non-2xx replies pass the HTTP status code and the response message to
                        // the caller.
                        callback.onFailure(
                            response.code(),
                            Exception(response.message())
                        )
                    }

                    // The body is closed after the callback returns, so onSuccess and onFailure
                    // must read the response body before returning.
                    response.body()?.close()
                }

                override fun onFailure(call: Call, error: IOException) {
                    DraraTixLog.e(error.message, error)
                    // Code 0 means no HTTP status was received; the same 0 is used when request
                    // creation fails below.
                    callback.onFailure(0, error)
                }
            })
        } catch (e: JSONException) {
            Utils.assertThisShouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error sending completion request: ${e.message}")
            // Unlike the JSONException path, this branch notifies the caller, so completion flows
            // can continue after a bad URL.
            callback.onFailure(0, e)
        }
    }

    /**
     * Sends a POST request to create a sharing record
     *
     * @param viewingId The viewing_id of the ad session
     */
    fun sendSharingTracking(viewingId: String?) {
        Utils.assertRunningOnMainThread()

        // Starts from an empty object rather than base parameters; a null viewingId just leaves
        // that key out.
        val params = JSONObject()
        try {
            viewingId?.let { params.put(PARAM_VIEWING_ID, viewingId) }
            params.put("bypass_redirect", "0")
            params.put("sharing_category", "cta")

            val sharingRequest = HttpRequest.createPost(sharingUrl, params)
            sharingRequest.enqueue()
        } catch (e: JSONException) {
            Utils.assertThisShouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error sending sharing tracking: ${e.message}")
        }
    }

    /**
     * Sends a PUT request to update the server with video's current duration
     *
     * @param token     the ad session token
     * @param viewingId the viewing_id of the ad session
     * @param duration  video duration
     */
    fun sendDurationUpdateTracking(
        token: String,
        viewingId: String,
        duration: String?
    ) {
        Utils.assertRunningOnMainThread()
        // With a null duration the method returns early and sends nothing.
        val durationParam = duration ?: return
        try {
            val params = JSONObject().apply {
                put("duration", durationParam)
                // distributorId and userId are read from DependencyHolder at call time, not
                // captured at construction.
                put("distributorid", DependencyHolder.distributorId)
                put("uid", DependencyHolder.userId)
                put("token", token)
            }

            // The viewing id becomes a path segment: durationUpdateUrl ".../viewings" and id "abc"
            // give ".../viewings/abc".
            val durationUpdateRequest = HttpRequest.createPut("$durationUpdateUrl/$viewingId", params)
            durationUpdateRequest.enqueue()
        } catch (e: JSONException) {
            Utils.assertThisShouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error sending duration updates: ${e.message}")
        }
    }

    /**
     * Interface for request handling callbacks
     */
    interface OnComplete<in T> {
        /**
         * result is always true from sendOfferCompletionRequest; response gives access to status
         * and headers.
         */
        fun onSuccess(result: T, response: Response)
        /**
         * resultCode is the HTTP status for non-2xx replies, or 0 for transport or
         * request-creation errors.
         */
        fun onFailure(resultCode: Int, error: Exception)
    }
}
