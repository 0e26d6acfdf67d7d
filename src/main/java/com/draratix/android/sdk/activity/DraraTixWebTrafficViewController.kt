/*
 * Drives a full-screen ad that walks the user through a sequence of web pages, each needing a
 * minimum visit time, and then either shows a completion page or reports completion directly. The
 * offer data comes either from a native catalog-frame request (when the proscenium is skipped) or
 * from page JavaScript calling back through the injected interface; both paths end in
 * loadWebTrafficOffer, which opens page zero. WebView client callbacks, header/footer presenter
 * taps and JavaScript events all feed one set of flags (offerLoaded, rewarded, completionShown,
 * clearHistory, timerActive and the countdown fields), read on the main thread. initialize must
 * run first: it builds the layout, wires the WebView, and then either starts a fresh load or
 * restores from a saved bundle.
 */
package com.draratix.android.sdk.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.draratix.android.R
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.analytics.EventController
import com.draratix.android.sdk.api.data.Ad
import com.draratix.android.sdk.api.data.Trampoline
import com.draratix.android.sdk.api.data.UiComponents
import com.draratix.android.sdk.api.data.WebTrafficObject
import com.draratix.android.sdk.core.DependencyHolder
import com.draratix.android.sdk.footer.FooterContract
import com.draratix.android.sdk.footer.FooterFragment
import com.draratix.android.sdk.footer.FooterPresenter
import com.draratix.android.sdk.header.WebTrafficHeaderContract
import com.draratix.android.sdk.header.WebTrafficHeaderFragment
import com.draratix.android.sdk.header.WebTrafficHeaderPresenter
import com.draratix.android.sdk.model.getQueryParametersString
import com.draratix.android.sdk.presentation.ActivityResultListener
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor
import com.draratix.android.sdk.utility.DetachableClickListener
import com.draratix.android.sdk.utility.HttpRequest
import com.draratix.android.sdk.utility.DraraTixErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.OfferJSInterface
import com.draratix.android.sdk.utility.OnJSEventListener
import com.draratix.android.sdk.utility.PlayerRequestTask
import com.draratix.android.sdk.utility.Utils
import com.draratix.android.sdk.utility.Utils.assertRunningOnMainThread
import com.draratix.android.sdk.webview.CloseableWebViewContract
import com.draratix.android.sdk.webview.CloseableWebViewPresenter
import com.draratix.android.sdk.webview.CloseableWebViewView

import java.io.IOException
import java.util.Arrays
import java.util.Locale

import okhttp3.hyprmx.Call
import okhttp3.hyprmx.Callback
import okhttp3.hyprmx.Response

import org.json.JSONException

/**
 * Acts as the listener for the WebView, its client, the offer handler, the footer and header
 * presenters and the closeable WebView presenter, so all navigation and lifecycle events end up in
 * this one object.
 */
class DraraTixWebTrafficViewController(
    activity: Activity,
    bundle: Bundle?,
    val ad: Ad,
    orientationRequester: DraraTixBaseViewController.OrientationRequester,
    val eventController: EventController,
    var webView: DraraTixWebView,
    val handler: OfferViewerHandler,
    private val offerJSInterface: OfferJSInterface,
    val webViewClient: DraraTixWebViewClient,
    val clientErrorController: ClientErrorControllerIf,
    activityResultListener: ActivityResultListener,
    presentationId: Long,
    val catalogFrameParams: String,
    val uiComponents: UiComponents?
) : DraraTixBaseViewController(
    activity, orientationRequester,
    activityResultListener, presentationId
), DraraTixBaseWebViewController.WebViewListener, DraraTixWebViewClient.DraraTixWebViewClientListener,
    OfferViewerHandler.OfferViewerHandlerListener, FooterContract.NavigationPresenter,
    FooterContract.URLPresenter, WebTrafficHeaderContract.NavigationPresenter,
    CloseableWebViewContract.ParentPresenter {

    /**
     * Kept so onDismiss2 can cancel a catalog request still in flight when the ad closes.
     */
    private var playerRequestTask: PlayerRequestTask? = null

    /**
     * Index into webTrafficObject.urls of the page on screen; only didTapNext advances it, so it
     * also selects which page's JavaScript executeJS runs.
     */
    private var currentPageIndex = 0
    /**
     * Set once the completion page is loaded; from then on back presses no longer step through
     * WebView history.
     */
    private var completionShown = false
    /**
     * Gates handleOnPageFinished: until an offer object is loaded, page-finish events (for example
     * from the catalog frame page) do not start timers or run JavaScript, unless skipProscenium is
     * set.
     */
    private var offerLoaded = false

    /**
     * Page indices whose onPageLoadJS has already run, so redirects or reloads of the same page do
     * not run it twice.
     */
    private val executedPageIndices = mutableListOf<Int>()

    /**
     * Completion URL saved into the bundle by onCreate so a restored, already rewarded session can
     * reload it.
     */
    var thankYouUrl  : String? = null

    /**
     * When true, the next finished page clears WebView history, so back cannot return to an
     * earlier offer page.
     */
    var clearHistory = false
    val skipProscenium = ad.skipProscenium

    /**
     * Seconds still needed on the current page before Next or Finish is offered; timerActive is
     * true while a countdown is running or paused by onPause.
     */
    var timeLeft = 0
    var timerActive = false

    var offerCancelAlertDialog: AlertDialog? = null

    var networkErrorDialog: AlertDialog? = null
    /**
     * Set by stopCountDownTimer so later startCountDownTimer calls do nothing while paused;
     * onResume clears it.
     */
    var disableTimer: Boolean = false

    companion object {
        /**
         * Appended to the catalog completion URL to form the thank-you URL, e.g. completion
         * "c?id=1" becomes "c?id=1&do_completion=1&phase=thank_you&recovery=1".
         */
        internal val DO_COMPLETION_1_PHASE_THANK_YOU_RECOVERY_1 = "&do_completion=1&phase=thank_you&recovery=1"
        private val PLAYER_REQUEST_THREAD_NAME = "player_request_thread"
        /**
         * Bundle keys shared by onCreate, which writes them, and initialize, which reads them
         * back.
         */
        private val PAYOUT_COMPLETE = "payout_complete"
        private val RECOVERY_URL = "recovery_url"
        private val THANK_YOU_URL = "thank_you_url"

        // Handles only *one* thread at a time, so that the catalog player requests
        // are handled serially and without overlap.
        private val EXECUTOR_FOR_PLAYER_REQUEST = BaseThreadPoolExecutor.newFixedThreadPool(PLAYER_REQUEST_THREAD_NAME, 1)
    }

    /**
     * Non-null only when the screen is being recreated; initialize then restores instead of
     * loading a new offer.
     */
    var savedInstanceState: Bundle? = bundle

    private lateinit var footerFragment: FooterFragment
    private lateinit var footerPresenter: FooterContract.Presenter

    private lateinit var webTrafficHeaderFragment: WebTrafficHeaderFragment
    private lateinit var webTrafficHeaderPresenter: WebTrafficHeaderContract.Presenter

    private lateinit var webViewContainer: LinearLayout

    private lateinit var webTrafficContainer: RelativeLayout

    private lateinit var offerContainer: RelativeLayout
    private lateinit var fullScreenVideoContainer: RelativeLayout

    private lateinit var closeableWebViewPresenter: CloseableWebViewContract.Presenter

    private lateinit var webTrafficLayout : RelativeLayout
    private lateinit var webChromeClient: DraraTixWebChromeClient

    /**
     * The offer initiation timeout is given in seconds; e.g. 30 becomes 30000 ms for the
     * page-ready timer.
     */
    private var pageReadyTimeoutMs: Int = ad.offerInitiationTimeout * 1000
    /**
     * Starts from the ad setting but is forced to true after a page-ready timeout, so the user can
     * still back out.
     */
    private var showCloseButton: Boolean = ad.showCloseButton
    /**
     * Set by page JavaScript through setRecoveryUrl and saved across recreation for initialize.
     */
    private var recoveryUrl: String? = null

    /**
     * Set when the user exits through cancelOffer; a late throwBoomerang then no longer loads an
     * offer.
     */
    private var offerCanceled = false

    /**
     * Set when page JavaScript reports readiness; onResume only notifies the player about a closed
     * navigation after this.
     */
    private var pageReady = false

    /**
     * Fallback posted by openWebPage that runs the page JavaScript and starts the timer even if
     * the page never finishes loading.
     */
    private var maxWaitTimeRunnable: Runnable? = null
    private var countDownRunnable: Runnable? = null

    lateinit var webTrafficObject: WebTrafficObject

    /**
     * Order matters: setupLayout must create the containers that setupWebViewSettings hands to the
     * chrome client, and the handler listener must be set before any timer starts. With a saved
     * bundle the ad is restored only if it had already paid out; otherwise the activity is
     * finished.
     */
    @RequiresApi(16)
    override fun initialize() {
        super.initialize()
        setOrientation()
        setupLayout()
        setupWebViewSettings()
        handler.setOfferViewerHandlerListener(this)
        if (savedInstanceState != null) {
            rewarded = savedInstanceState!!.getBoolean(PAYOUT_COMPLETE)
            recoveryUrl = savedInstanceState!!.getString(RECOVERY_URL)
            thankYouUrl = savedInstanceState!!.getString(THANK_YOU_URL)
            if (rewarded) {
                if (recoveryUrl != null) {
                    // A recovery URL with a query string is a full page URL and is loaded
                    // directly.
                    if (recoveryUrl!!.contains("?")) {
                        DraraTixLog.d("loading recovery url")
                        webView.loadUrl(recoveryUrl)
                        return
                    }
                    // The recovery url holds the parameters joined by '&'; the first part is dropped.
                    val params = ArrayList<String>(
                        Arrays.asList(*recoveryUrl!!.split(Regex("&")).dropLastWhile { it.isEmpty() }.toTypedArray())
                    )
                    // E.g. recovery "a=1&b=2&c=3" splits into [a=1, b=2, c=3] and, after the first
                    // part is removed, [b=2, c=3] is posted as catalog frame query parameters.
                    params.removeAt(0)
                    loadOffer(params)
                    return
                }
                if (thankYouUrl != null) {
                    DraraTixLog.d("loading thank you url")
                    webView.loadUrl(thankYouUrl)
                    return
                }
                // Rewarded but with neither recovery nor thank-you URL there is nothing to show,
                // so the state is reported and the screen closes.
                clientErrorController.sendClientError(
                    DraraTixErrorType.HYPRErrorTypeSDKInternalError,
                    "thank you url cannot be null, when payout is complete.",
                    4
                )
                finishActivity()
                return
            }
            // A saved session that had not yet paid out is not resumed; the activity is simply
            // finished.
            finishActivity()
            return
        }
        loadOffer()
    }

    /**
     * Looks the fragments up from the layout inflated in setupLayout, so it must run after
     * inflation; this object is passed as the listener to every presenter.
     */
    fun setupWebTrafficPresenters() {
        val fragmentManager = activity.fragmentManager
        footerFragment = fragmentManager.findFragmentById(R.id.draratix_footer_fragment) as FooterFragment
        webTrafficHeaderFragment = fragmentManager.findFragmentById(R.id.header_fragment) as WebTrafficHeaderFragment

        footerPresenter = FooterPresenter(this, this, ad.footer, footerFragment, true, DependencyHolder.imageCacheManager)

        webTrafficHeaderPresenter = WebTrafficHeaderPresenter(ad.webTrafficHeader, webTrafficHeaderFragment, showCloseButton, this)

        closeableWebViewPresenter = CloseableWebViewPresenter(CloseableWebViewView(webViewContainer), this)
    }

    override fun onResume() {
        super.onResume()
        // The main WebView is hidden (and paused) while a closeable WebView is on top, so it is
        // resumed only when its container is visible.
        if (webTrafficContainer.getVisibility() == View.VISIBLE) {
            webView.onResume()
        }
        // Tells the player page that an opened navigation has closed, but only once the page has
        // reported ready and before payout.
        if (pageReady && !rewarded) {
            webView.loadUrl("javascript: VASTPlayer.requestedNavigationDidClose()")
        }
        disableTimer = false
        // A countdown paused by onPause resumes with the remaining timeLeft instead of restarting.
        if (timerActive) {
            startCountDownTimer()
        }
    }

    override fun onPause() {
        // Also stops the countdown, which sets disableTimer until the next onResume.
        webView.onPause()
        stopCountDownTimer()
    }

    override fun getContainerView(): ViewGroup {
        return webTrafficContainer
    }

    /**
     * Handles the back action as a chain: each layer that consumes it (chrome client, closeable
     * WebView presenter, closable nav-bar WebView, in-page history) ends the chain before the
     * later ones run. Only after all of them does it decide between finishing, ignoring
     * (non-closable ad) and the cancel dialog.
     */
    override fun onStop() {
        if (webChromeClient.onHandleBackPressed()) {
            // webChromeClient handled this
            return
        }
        if (closeableWebViewPresenter.onBackPressed()) {
            // closeableWebViewPresenter handled this
            return
        }
        if (getWebViewWithClosableNavBar() != null && getWebViewWithClosableNavBar()!!.visibility == View.VISIBLE) {
            getWebViewWithClosableNavBar()?.popWebViewFromBackStack(this)
            return
        }
        // In-page history is used only while it has not been cleared for a new page and before
        // completion or payout, so the user cannot step back from the thank-you page into the
        // offer.
        if (!clearHistory && webView.canGoBack() && !completionShown && !rewarded) {
            webView.goBack()
            return
        }

        // dismissedByUser is also set by offerDidComplete and by the completion request callbacks.
        if (rewarded || dismissedByUser) {
            // Handle back pressed after user has been rewarded.
            // Allow back functionality to close activity if user
            // arrived at completion and requested rewarding
            finishActivity()
            return
        }

        if (!showCloseButton) {
            // Ad is non-closable. Don't do anything on back pressed.
            DraraTixLog.d("This ad is non-closable.")
            return
        }
        // Show cancel offer dialog
        if (offerCancelAlertDialog != null && offerCancelAlertDialog!!.isShowing) {
            offerCancelAlertDialog?.dismiss()
            return
        }

        cancelOffer()
    }

    /**
     * Cancels the pending catalog request and closes open dialogs before the WebView is blanked
     * and destroyed, so no callback later touches a dead view.
     */
    override fun onDismiss2() {
        playerRequestTask?.cancel(true)
        // Dismiss dialogs.
        if (networkErrorDialog != null && networkErrorDialog!!.isShowing) {
            networkErrorDialog?.dismiss()
        }

        if (offerCancelAlertDialog != null && offerCancelAlertDialog!!.isShowing) {
            offerCancelAlertDialog?.dismiss()
        }

        webView.loadUrl("about:blank")
        webView.destroy()
        super.onDismiss2()
    }

    /**
     * Common end point for both offer sources. Setting offerLoaded lets handleOnPageFinished act
     * on page loads from now on; the page-ready timer is stopped because an offer has arrived;
     * duration tracking is reported with "0" before the first page opens.
     */
    fun loadWebTrafficOffer(webTrafficObject: WebTrafficObject) {
        assertRunningOnMainThread()
        offerLoaded = true
        handler.finishPageReadyTimeout()
        val token: String = webTrafficObject.token
        val viewingId: String = webTrafficObject.viewingId
        makeDurationTrackingRequest(token, viewingId)
        this.webTrafficObject = webTrafficObject
        webTrafficHeaderPresenter.showWithTitleAndPageCount(webTrafficObject.urls.size)
        openWebPage(currentPageIndex)
    }

    /**
     * about:blank is loaded on cancel, error, dismiss and before a new offer, so its finish event
     * is ignored.
     */
    override fun handleOnPageFinished(url: String, preloaded: Boolean) {
        assertRunningOnMainThread()
        if (url != "about:blank") {
            if (offerLoaded || skipProscenium) {
                pageFinishedLoading()
                executeJS()
            }
        }
    }

    /**
     * With skipThankYouScreen the completion is reported to the server and the screen closes;
     * otherwise the completion page is shown and the user leaves with the close button or back.
     */
    fun loadThankYouPage() {
        assertRunningOnMainThread()
        if (ad.skipThankYouScreen) {

            val distributorId: String? = DependencyHolder.distributorId
            val viewingId: String = webTrafficObject.viewingId
            val token: String = webTrafficObject.token
            val rewardToken: String = webTrafficObject.rewardToken
            val userId: String? = DependencyHolder.userId
            eventController.sendOfferCompletionRequest(
                userId,
                rewardToken,
                token,
                viewingId,
                distributorId,
                object : EventController.OnComplete<Boolean> {
                    override fun onSuccess(result: Boolean, response: Response) {
                        // Hops to the UI thread before changing state, since finishActivity and
                        // the flags are used from the main thread everywhere else.
                        activity.runOnUiThread {
                            rewarded = true
                            dismissedByUser = true
                            finishActivity()
                        }
                    }

                    // On failure the user is still let out, but rewarded stays false and the error
                    // is reported.
                    override fun onFailure(errorCode: Int, error: Exception) {
                        activity.runOnUiThread {
                            dismissedByUser = true
                            val message =
                                "Error handling ad completion with RESULT CODE: $errorCode and ERROR MSG: ${error.message}"
                            clientErrorController.sendClientError(
                                DraraTixErrorType.HYPRErrorExitingAd,
                                message,
                                2)
                            DraraTixLog.e(message)
                            finishActivity()
                        }
                    }
                })
        } else {
            // completionShown stops back navigation into the offer, and clearHistory makes the
            // completion page's load drop the earlier history.
            webView.stopLoading()
            completionShown = true
            clearHistory = true
            webTrafficHeaderPresenter.showAsCloseButtonOnly()
            webView.loadUrl(webTrafficObject.completionUrl)
        }
    }

    /**
     * Starts the page-ready timer before the request, so a catalog call that never answers ends in
     * onHandleMessageTimeOut and the error dialog.
     */
    fun requestToPlayerWithOffer(ad: Ad) {
        assertRunningOnMainThread()
        DraraTixLog.d("Request to Player natively.")

        handler.startPageReadyTimer(pageReadyTimeoutMs)

        playerRequestTask = PlayerRequestTask(object : PlayerRequestTask.PlayerRequestTaskListener {
            override fun onComplete(success: Boolean, completionUrl: String?, payload: Trampoline?) {
                Utils.assertRunningOnMainThread()

                parseAndLoadWebTrafficOffer(
                    success,
                    completionUrl,
                    payload,
                    ad.id
                )
            }
        }, ad.catalogFrameUrl).executeOnExecutor(EXECUTOR_FOR_PLAYER_REQUEST, catalogFrameParams) as PlayerRequestTask
    }

    /**
     * Turns a catalog response into a WebTrafficObject. Every field checked here is required; any
     * missing one shows the network error dialog instead of a partial offer.
     */
    public fun parseAndLoadWebTrafficOffer(
        success: Boolean,
        completionUrl: String?,
        trampoline: Trampoline?,
        offerId: String
    ) {
        if (success &&
                completionUrl != null &&
                trampoline != null &&
                trampoline.urls != null &&
                trampoline.urls.size > 0 &&
                !trampoline.rewardToken.isNullOrEmpty() &&
                !trampoline.viewingId.isNullOrEmpty() &&
                !trampoline.token.isNullOrEmpty()
        ) {
            thankYouUrl = completionUrl + DO_COMPLETION_1_PHASE_THANK_YOU_RECOVERY_1

            val viewingId = trampoline.viewingId.toString()
            if (trampoline.trackingImpressingHtml != null) {
                // E.g. html <img src="X" ...> gives imgStart just after the opening quote and
                // imgEnd at the next quote, so X is requested as the impression URL.
                if (trampoline.trackingImpressingHtml.startsWith("<img src=\"")) {
                    val imgStart = trampoline.trackingImpressingHtml.indexOf("<img src=\"") + "<img src=\"".length
                    val imgEnd = trampoline.trackingImpressingHtml.indexOf("\"", imgStart + 1)
                    val trackingImpressingUrl = trampoline.trackingImpressingHtml.substring(imgStart, imgEnd)
                    makeImpressionTrackingRequest(trackingImpressingUrl)
                } else {
                    DraraTixLog.d("trackingImpressionHtml expected to start with <img src=\" but wasn't the case for viewing id $viewingId")
                    clientErrorController.sendClientError(
                        DraraTixErrorType.HYPRErrorTypeUnspecified,
                        "Error with call to catalog frame for WebtrafficOffer with ad id: $offerId",
                        5
                    )
                }
            }

            val urls: MutableList<WebTrafficObject.WebTrafficURL> = ArrayList()
            // Builds one entry per URL. pageLoadJS.map maps a page index to an index into
            // pageLoadJS.js, e.g. map {1→0} with js ["f()"] gives page 1 the script list ["f()"]
            // and every other page an empty list.
            for (i in 0 until trampoline.urls.size) {
                val url: String = trampoline.urls[i]
                var pageLoadJSArray: List<String> = ArrayList()
                val scriptIndexByPage: Map<Int, Int> = trampoline.pageLoadJS.map

                // Only the first matching entry is used, so a page gets at most one script.
                for ((key, value) in scriptIndexByPage) {
                    if (key != null && i == key) {
                        pageLoadJSArray = listOf(trampoline.pageLoadJS.js[value])
                        break
                    }
                }
                urls.add(WebTrafficObject.WebTrafficURL(url, pageLoadJSArray))
            }
            loadWebTrafficOffer(
                WebTrafficObject(
                    thankYouUrl,
                    viewingId,
                    trampoline.visitLength,
                    trampoline.maxPageLoadTimeSec,
                    urls,
                    trampoline.rewardToken,
                    trampoline.token
                )
            )
        } else {
            DraraTixLog.e("Error with call to catalog frame for WebtrafficOffer with ad id: $offerId")
            clientErrorController.sendClientError(
                DraraTixErrorType.HYPRErrorTypeWebTrafficEmptyResponse,
                "Error with call to catalog frame for WebtrafficOffer with ad id: $offerId",
                3)
            showNetworkErrorDialog(activity)
        }
    }

    /**
     * Reports a duration of "0" for this viewing when the offer starts.
     */
    fun makeDurationTrackingRequest(token: String, viewingId: String) {
        assertRunningOnMainThread()
        eventController.sendDurationUpdateTracking(token, viewingId, "0")
    }

    fun makeImpressionTrackingRequest(trackingImpressingUrl: String) {
        assertRunningOnMainThread()
        try {
            val impressionTrackingRequest = HttpRequest.createGet(trackingImpressingUrl)
            impressionTrackingRequest.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    DraraTixLog.e("Error sending impression tracking request: ${e.message}")
                }

                // The body is closed right away; only sending the request matters and the response
                // content is not read.
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error sending impression tracking request: ${e.message}")
        }
    }

    /**
     * Inflates the layout into rootLayout and swaps the placeholder view for the injected WebView,
     * keeping the placeholder's layout params so the WebView takes its place and size.
     */
    @TargetApi(16)
    fun setupLayout() {
        assertRunningOnMainThread()
        webTrafficLayout = activity.layoutInflater.inflate(R.layout.draratix_web_traffic, rootLayout, true)
            .findViewById(R.id.draratix_webtraffic)

        webTrafficContainer = webTrafficLayout.findViewById(R.id.webtraffic_container)

        webViewContainer = webTrafficLayout.findViewById(R.id.draratix_webview_container)
        val webviewStub = webTrafficContainer.findViewById<View>(R.id.webview_stub)
        val layoutParams = webviewStub.layoutParams
        webTrafficContainer.removeView(webviewStub)
        webTrafficContainer.addView(webView, layoutParams)

        offerContainer = webTrafficLayout.findViewById(R.id.offer_container)

        fullScreenVideoContainer = webTrafficLayout.findViewById(R.id.fullScreenVideoContainer)

        setupWebTrafficPresenters()
    }

    /**
     * Chooses the offer source: skipProscenium requests the catalog natively, otherwise the
     * catalog frame page is posted into the WebView and answers through throwBoomerang.
     */
    fun loadOffer(){
        if(skipProscenium){requestToPlayerWithOffer(ad)}
        else{
            loadOffer(null)
        }
    }

     /**
      * Loads one offer page and arms its timing. The max-wait runnable guarantees JavaScript and
      * the countdown start even if the page never finishes; timeLeft keeps a running countdown's
      * value, otherwise it starts from minimumVisitTimeInSeconds.
      */
     fun openWebPage(index: Int) {
        assertRunningOnMainThread()
        DraraTixLog.d("Open Web Page: $index")
        val webTrafficUrl: String? = webTrafficObject.urls[index].url
        webTrafficHeaderPresenter.setPageVisited(index)
        // Makes the coming page-finish clear history, so back from this page never reaches the
        // previous offer page.
        clearHistory = true
        webView.loadUrl(webTrafficUrl)
        webView.requestFocus()
        webTrafficHeaderPresenter.showProgressSpinner()
        // With a navigation-only footer the footer is hidden while offer pages are shown.
        if (ad.footer.navOnly) {
            footerPresenter.setVisible(false)
        }
        maxWaitTimeRunnable = Runnable {
            DraraTixLog.d("webview maximum page load wait time hit")
            executeJS()
            maxWaitTimeRunnable = null
            startCountDownTimer()
        }
        // E.g. a maximum page load wait of 10 seconds posts the runnable 10000 ms later.
        handler.postDelayed(maxWaitTimeRunnable, (webTrafficObject.maximumPageLoadWaitTimeInSeconds * 1000).toLong())

        timeLeft = if (timerActive) timeLeft else webTrafficObject.minimumVisitTimeInSeconds
        // A minimum visit time of zero or less shows Next (Finish on the last page) right away, as
        // no countdown will run.
        if (timeLeft <= 0) {
            updateNextButton()
        }
        // Cleared after reading timeLeft, so the countdown for this page starts fresh when
        // pageFinishedLoading or the max-wait runnable calls startCountDownTimer.
        timerActive = false
        if(webTrafficUrl != null){
            eventController.sendTrackWebViewImpression(
                webTrafficUrl,
                webTrafficObject.viewingId
            )
        }
    }

     /**
      * Both pageFinishedLoading and the max-wait runnable call this; the countDownRunnable check
      * keeps a second call from scheduling a parallel countdown. The runnable reschedules itself
      * every second, e.g. timeLeft 3 shows ":02", then ":01", then the Next or Finish button.
      */
     fun startCountDownTimer() {
        assertRunningOnMainThread()
        if (countDownRunnable == null && timeLeft > 0 && !disableTimer) {
            timerActive = true
            countDownRunnable = Runnable {
                timeLeft--
                if (timeLeft <= 0) {
                    DraraTixLog.d("CountDownTimer fired!")
                    updateNextButton()
                    timerActive = false
                    countDownRunnable = null
                } else {
                    updateTimerView()
                    handler.postDelayed(countDownRunnable, 1000)
                }
            }
            handler.postDelayed(countDownRunnable, 1000)
        }
    }

     /**
      * Removes only the countdown; other work queued on handler, such as a pending max-wait
      * runnable, stays. timerActive is left as is, so onResume can resume the countdown.
      */
     fun stopCountDownTimer() {
        assertRunningOnMainThread()
        if (countDownRunnable != null) {
            handler.removeCallbacks(countDownRunnable)
            countDownRunnable = null
            disableTimer = true
        }
    }

     /**
      * Splits seconds into parts, e.g. 3725 gives seconds 5, minutes 2 and hours 1, shown as
      * "1:02:05"; 75 shows "1:15"; 9 shows ":09".
      */
     fun updateTimerView() {
        assertRunningOnMainThread()
        val sb = StringBuilder()
        val totalSecs = timeLeft
        val seconds = totalSecs % 60
        val minutes = (totalSecs - seconds) / 60 % 60
        val hours = (totalSecs - seconds - minutes * 60) / 3600
        if (hours > 0) {
            sb.append(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds))
        } else if (minutes > 0) {
            sb.append(String.format(Locale.US, "%d:%02d", minutes, seconds))
        } else {
            sb.append(String.format(Locale.US, ":%02d", seconds))
        }
        webTrafficHeaderPresenter.showCountDown(sb.toString())
    }

     /**
      * The last page offers Finish instead of Next, e.g. with 3 URLs index 2 shows Finish.
      */
     fun updateNextButton() {
        assertRunningOnMainThread()
        if (currentPageIndex == webTrafficObject.urls.size - 1) {
            webTrafficHeaderPresenter.showFinishButton()
        } else {
            webTrafficHeaderPresenter.showNextButton()
        }
    }

    /**
     * Runs for every finished page while an offer is loaded: consumes a pending history clear,
     * syncs the footer arrows with WebView history, and starts the countdown if one is not already
     * running.
     */
    fun pageFinishedLoading() {
        assertRunningOnMainThread()
        if (clearHistory) {
            webView.clearHistory()
            clearHistory = false
        }
        footerPresenter.enableBackwardNavigation(webView.canGoBack())
        footerPresenter.enableForwardNavigation(webView.canGoForward())
        startCountDownTimer()
    }

     /**
      * Each page's scripts run at most once, whether triggered by page finish or by the max-wait
      * runnable, whichever comes first.
      */
     fun executeJS() {
        assertRunningOnMainThread()
        val urls: List<WebTrafficObject.WebTrafficURL>? = webTrafficObject.urls ?: return
        // Check if the URL has been visited before or not. If it has, don't execute JS.
        if (!executedPageIndices.contains(currentPageIndex)) {
            executedPageIndices.add(currentPageIndex)
            // web_traffic specific behavior.
            // When the page is finished, execute JS if any.
            // onPageLoadJS is a List of Strings type.
            val onPageLoadJS: List<String> = urls!![currentPageIndex].onPageLoadJS
            DraraTixLog.d("Executing JavaScript")
            for (js in onPageLoadJS) {
                webView.loadUrl("javascript:$js")
            }
        }
    }

    override fun didTapForward() {
        webView.goForward()
    }

    override fun didTapBack() {
        webView.goBack()
    }

    override fun didTapURL(url: String) {
        DraraTixLog.d("did tap url $url")
        closeableWebViewPresenter.showURL(url)
    }

    /**
     * timerActive is cleared before openWebPage so the new page always starts from the full
     * minimum visit time.
     */
    override fun didTapNext() {
        currentPageIndex++
        timerActive = false
        openWebPage(currentPageIndex)
    }

    /**
     * After payout close just exits; before it, closing goes through the same cancel path as back.
     */
    override fun didTapClose() {
        if (rewarded) {
            finishActivity()
            return
        }
        cancelOffer()
    }

    /**
     * The closeable WebView covers the offer, so the offer WebView is paused and hidden until
     * onWebViewHidden reverses this.
     */
    override fun onWebViewShown() {
        webView.onPause()
        webTrafficContainer.setVisibility(View.GONE)
    }

    override fun onWebViewHidden() {
        webTrafficContainer.setVisibility(View.VISIBLE)
        webView.onResume()
    }

    override fun didTapFinish() {
        loadThankYouPage()
    }

    /**
     * Writes the state that initialize reads back from savedInstanceState when the screen is
     * recreated.
     */
    override fun onCreate(outState: Bundle) {
        outState.putBoolean(PAYOUT_COMPLETE, rewarded)
        outState.putString(RECOVERY_URL, recoveryUrl)
        outState.putString(THANK_YOU_URL, thankYouUrl)
    }

    /**
     * Called when no page-ready signal arrived in time; showCloseButton is forced on so the user
     * is not stuck on a non-closable ad.
     */
    override fun onHandleMessageTimeOut() {
        clientErrorController.sendClientError(
            DraraTixErrorType.HYPRErrorTypeUnspecified,
            "Page load timeout. pageReady was not called.",
            3
        )
        showCloseButton = true
        if (activity != null) {
            showNetworkErrorDialog(activity)
        }
    }

    fun setOrientation() {
        assertRunningOnMainThread()
        val orientation = ad.allowedOrientation
        // An empty value leaves the orientation unchanged, and values other than "landscape" and
        // "portrait" are ignored.
        if (orientation == "") {
            return
        }
        when (orientation) {
            "landscape" -> orientationRequester.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            "portrait" -> orientationRequester.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    /**
     * Wires the WebView to this controller: the chrome client gets the containers from
     * setupLayout, the client reports page events here, and the JavaScript interface lets the page
     * call the listener set in setupJSInterface.
     */
    @SuppressLint("AddJavascriptInterface")
    @RequiresApi(16)
    fun setupWebViewSettings() {
        assertRunningOnMainThread()
        webView.initializeWebViewSettings(activity)

        webChromeClient = DraraTixWebChromeClient(
            fullScreenVideoContainer,
            offerContainer,
            this
        )

        webViewClient.draraTixWebViewClientListener = this

        webView.webChromeClient = webChromeClient
        webView.webViewClient = webViewClient

        // Removing before adding keeps a single interface under this name when the WebView
        // instance is reused.
        webView.removeJavascriptInterface("AndroidOfferViewerJavascriptInterface")
        webView.addJavascriptInterface(offerJSInterface, "AndroidOfferViewerJavascriptInterface")

        webView.setBackground(ColorDrawable(Color.WHITE))

        setupJSInterface(offerJSInterface)
    }

    /**
     * Calls from page JavaScript arrive off the main thread, so each callback posts to handler
     * before touching this controller's state.
     */
    fun setupJSInterface(jsInterface: OfferJSInterface) {
        assertRunningOnMainThread()
        jsInterface.setOnJSEventListener(object : OnJSEventListener {
            override fun pageReady() {
                handler.post(Runnable {
                    assertRunningOnMainThread()
                    DraraTixLog.d("PAGE READY")
                    pageReady = true
                    // Readiness ends the page-ready timeout, so onHandleMessageTimeOut will not
                    // fire for this load.
                    handler.finishPageReadyTimeout()
                })
            }

            // Payout closes an open cancel dialog, since leaving no longer loses the reward.
            override fun payoutComplete() {
                DraraTixLog.d("Payout completed notification.")
                handler.post {
                    rewarded = true
                    // dismiss dialog if showing
                    if (offerCancelAlertDialog != null && offerCancelAlertDialog!!.isShowing) {
                        offerCancelAlertDialog!!.dismiss()
                    }
                }
            }

            override fun setRecoveryUrl(newRecoveryUrl: String) {
                DraraTixLog.d("Setting recovery URL: $newRecoveryUrl")
                handler.post {
                    recoveryUrl = newRecoveryUrl
                    // If already rewarded and webChromeClient.onHandleBackPressed returns true,
                    // the new recovery URL is loaded at once.
                    if (this@DraraTixWebTrafficViewController.rewarded && webChromeClient.onHandleBackPressed()) {
                        webView.loadUrl(recoveryUrl)
                    }
                }
            }

            // Page-requested close follows the same rule as didTapClose: finish after payout,
            // otherwise offer the cancel dialog.
            override fun closeOfferViewer() {
                DraraTixLog.d("closeOfferViewer()")
                handler.post {
                    assertRunningOnMainThread()
                    if (this@DraraTixWebTrafficViewController.rewarded) {
                        this@DraraTixWebTrafficViewController.finishActivity()
                        return@post
                    }
                    cancelOffer()
                }
            }

            // The catalog frame page hands over the offer JSON here. A canceled offer is ignored;
            // an offer without token, rewardToken or viewingId shows the network error dialog;
            // otherwise the WebView is blanked and the offer loaded.
            override fun throwBoomerang(json: String?) {
                handler.post(Runnable {
                    DraraTixLog.d("throwBoomerang")
                    handler.finishPageReadyTimeout()
                    if (offerCanceled) {
                        // Cancelled offer, don't show next offer
                        return@Runnable
                    }

                    var wto: WebTrafficObject? = null
                    try {
                        wto = WebTrafficObject.fromJson(json)
                    } catch (e: JSONException) {
                        DraraTixLog.e("Exception deserializing WebTrafficObject from JSON String", e)
                    }
                    if (wto == null || TextUtils.isEmpty(wto.token) || TextUtils.isEmpty(wto.rewardToken) || TextUtils.isEmpty(wto.viewingId)) {
                        DraraTixLog.e("Error with displaying webtraffic ad.")
                        val errorMessage = "Error with displaying ad because WebTrafficObject is null."
                        clientErrorController.sendClientError(
                            DraraTixErrorType.HYPRErrorTypeSDKInternalError,
                            errorMessage,
                            3)
                        showNetworkErrorDialog(activity)
                    } else {
                        webView.loadUrl("about:blank")
                        loadWebTrafficOffer(wto)
                        // Set after loading so onCreate saves the completion URL for a later
                        // restore.
                        thankYouUrl = wto.completionUrl
                    }
                })
            }

            override fun onError() {
                handler.post {
                    DraraTixLog.d("onError")
                    clientErrorController.sendClientError(
                        DraraTixErrorType.HYPRErrorExitingAd,
                        "AndroidOfferViewerJavascriptInterface onError called.",
                        2
                    )
                    showNetworkErrorDialog(activity)
                }
            }

            // Marks the ad as user-dismissable, so the next back press finishes the activity.
            override fun offerDidComplete() {
                DraraTixLog.d("Ad completed notification.")
                handler.post {
                    dismissedByUser = true
                }
            }
        })
    }

    /**
     * Appends the parameters as a query, e.g. [b=2, c=3] gives catalogFrameUrl?b=2&c=3, then POSTs
     * catalogFrameParams as the body under a page-ready timeout; null leaves the URL unchanged.
     */
    fun loadOffer(newParams: List<String>?) {
        var offerUrl: String? = ad.catalogFrameUrl

        if (newParams != null) {
            offerUrl += "?" + TextUtils.join("&", newParams)
        }

        handler.startPageReadyTimer(pageReadyTimeoutMs)

        val requestData = getQueryParametersString(catalogFrameParams).toByteArray()
        webView.postUrl(offerUrl, requestData)
    }

    /**
     * With all three dialog texts present, asks the user to confirm; without them the offer is
     * canceled and closed at once.
     */
    fun cancelOffer() {
        assertRunningOnMainThread()
        if (ad.cancellationDialog?.messageText != null
            && ad.cancellationDialog.exitText != null
            && ad.cancellationDialog.continueText != null
        ) {
            // Only one dialog at a time; the dismiss listener clears the field so a later cancel
            // builds a new one.
            if (offerCancelAlertDialog == null) {
                val dialogOnClickListener = DetachableClickListener.wrap(DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Exit button
                    webView.loadUrl("about:blank")
                    offerCanceled = true
                    finishActivity()
                })
                offerCancelAlertDialog = AlertDialog.Builder(activity)
                    .setMessage(ad.cancellationDialog.messageText)
                    .setNegativeButton(
                        ad.cancellationDialog.exitText,
                        dialogOnClickListener
                    )
                    .setPositiveButton(ad.cancellationDialog.continueText, null)
                    .setCancelable(true)
                    .create().apply {
                        setOnDismissListener { offerCancelAlertDialog = null }
                        setCanceledOnTouchOutside(true)
                    }
                // Showing a dialog on a finishing activity would fail, so it is built but not
                // shown then.
                if (!activity.isFinishing) {
                    offerCancelAlertDialog?.show()
                }
                dialogOnClickListener.clearOnDetach(offerCancelAlertDialog)
            }
        } else {
            webView.loadUrl("about:blank")
            offerCanceled = true
            finishActivity()
        }
    }

    /**
     * Stops the page-ready timer and blanks the WebView before showing a non-cancelable dialog
     * whose only button closes the activity.
     */
    fun showNetworkErrorDialog(activity: Activity) {
        assertRunningOnMainThread()
        // Only one dialog: a later error path leaves the first one, whose Ok closes the activity.
        if (networkErrorDialog != null) {
            return
        }
        DraraTixLog.d("Show network error dialog.")
        handler.finishPageReadyTimeout()
        webView.loadUrl("about:blank")

        val activityMsg: String = Utils.getActivityNetworkErrorMsg(activity)
        val dialogOnClickListener = DetachableClickListener.wrap(DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            finishActivity()
        })
        // The field is never reset to null in this class, so once set, every later page-finish
        // event is ignored.
        networkErrorDialog = AlertDialog.Builder(activity).setMessage(activityMsg)
            .setNegativeButton("Ok", dialogOnClickListener).setCancelable(false)
            .create().apply {
                setCanceledOnTouchOutside(false)
            }
        if (!activity.isFinishing) {
            networkErrorDialog?.show()
        }
        dialogOnClickListener.clearOnDetach(networkErrorDialog!!)
    }

    /**
     * Payout stops the page-ready timer even though the page itself may never report ready.
     */
    override fun onWebViewClientPageFinished(view: WebView, url: String) {
        assertRunningOnMainThread()
        DraraTixLog.d("setupWebView - onPageFinished for url - $url")
        if (rewarded) {
            handler.finishPageReadyTimeout()
        }
        if (networkErrorDialog != null) {
            // Return early because network error was thrown and dialog is already shown.
            return
        }
        handleOnPageFinished(url, false)
    }

    /**
     * Any load error ends the ad through the network error dialog.
     */
    override fun onWebViewClientReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        DraraTixLog.e("onReceivedError called with description - $description for url - $failingUrl")
        showNetworkErrorDialog(activity)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        DraraTixLog.d("onPageStarted for url: $url")
        startNewActivityIfApplicable(view, url, false)
    }

    /**
     * Returns the result of startNewActivityIfApplicable, so whether the WebView keeps the
     * navigation is decided there.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return startNewActivityIfApplicable(view, url, false)
    }

    /**
     * When the user returns to the offer, the player page is told that its opened navigation has
     * closed.
     */
    override fun removeNewClosableWebViewAndResumeOffer(returnToOffer: Boolean) {
        DraraTixLog.d("Hiding WebView with closable nav bar.")
        super.removeNewClosableWebViewAndResumeOffer(returnToOffer)
        if (returnToOffer) {
            webView.loadUrl("javascript: VASTPlayer.requestedNavigationDidClose()")
        }
    }
}
