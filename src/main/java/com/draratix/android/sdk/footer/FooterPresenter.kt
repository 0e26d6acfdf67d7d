/*
 * Sets up a footer view from a Footer model and passes the view's taps on to optional URL and
 * navigation presenters. The constructor registers itself as the view's presenter. It then sets
 * visibility, minimum height, text, background and navigation state, and starts async fetches for
 * up to two icons. When the cache reports an icon loaded, its bitmap is read on the main thread
 * and given to the view with its size and link. Later calls can switch the back and forward
 * buttons on or off, and switching one on also shows the footer.
 */
package com.draratix.android.sdk.footer

import android.os.Handler
import android.os.Looper
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixViewUtilities
import com.draratix.android.sdk.utility.ImageCacheManager
import java.io.FileNotFoundException

class FooterPresenter(
    private val urlPresenter: FooterContract.URLPresenter?,
    private val navigationPresenter: FooterContract.NavigationPresenter?,
    footerUIModel: Footer,
    val footerView: FooterContract.View,
    enableNav: Boolean,
    internal val imageCacheManager: ImageCacheManager
) : FooterContract.Presenter {

    init {
        // The view gets this presenter before any of its state is set, so taps on the configured
        // view reach the presenter.
        footerView.presenter = this

        footerUIModel.run {
            // The footer shows if the text is not blank and the footer is not nav-only, or
            // whenever icon1 exists. For example, navOnly true with text and no icon1 gives
            // hidden, while an icon1 shows the footer even when the text is blank.
            footerView.isVisible = (!navOnly && !text?.trim().isNullOrEmpty()) || icon1 != null
            footerView.minimumHeight = minHeight
            footerView.enableNavigation(enableNav)
            text?.let { footerText ->
                if (footerText.trim().isNotEmpty()) {
                    footerView.setText(footerText)
                }
            }
            bgColor?.let { footerView.setBackgroundColor(DraraTixViewUtilities.parseColor(it)) }

            icon1?.let { icon1 ->
                if (icon1.width > 0 && icon1.height > 0) {
                    imageCacheManager.fetchAndNotify(icon1.portraitUrl, object : ImageCacheManager.OnImageLoadedListener {
                        override fun onImageLoaded(imageUrl: String, opaqueData: Any?) {
                            DraraTixLog.v("onImageLoaded()")
                            // Posting to the main looper keeps the cache read and the view update
                            // on the UI thread, whatever thread the callback runs on.
                            Handler(Looper.getMainLooper()).post {
                                val image = try {
                                    imageCacheManager.getBitmapFromCache(imageUrl)
                                } catch (e: FileNotFoundException) {
                                    DraraTixLog.e("Unable to load footer icon1.", e)
                                    null
                                }
                                if (image != null) {
                                    footerView.setIcon1(image, icon1.width, icon1.height, icon1.link)
                                } else {
                                    DraraTixLog.w("Unable to load footer icon1.")
                                }
                            }
                        }

                        // A failed fetch only logs, and the visibility chosen above stays as it
                        // is.
                        override fun onLoadFailure(imageUrl: String, opaqueData: Any) {
                            DraraTixLog.w("Footer icon1 failed to load")
                        }
                    }, null)
                }
            }

            icon2?.let { icon2 ->
                if (icon2.width > 0 && icon2.height > 0) {
                    imageCacheManager.fetchAndNotify(icon2.portraitUrl, object : ImageCacheManager.OnImageLoadedListener {
                        override fun onImageLoaded(imageUrl: String, opaqueData: Any?) {
                            DraraTixLog.v("onImageLoaded()")
                            Handler(Looper.getMainLooper()).post {
                                val image = try {
                                    imageCacheManager.getBitmapFromCache(imageUrl)
                                } catch (e: FileNotFoundException) {
                                    DraraTixLog.e("Unable to load footer icon1.", e)
                                    null
                                }
                                if (image != null) {
                                    footerView.setIcon2(image, icon2.width, icon2.height, icon2.link)
                                } else {
                                    DraraTixLog.w("Unable to load footer icon2.")
                                }
                            }
                        }

                        override fun onLoadFailure(imageUrl: String, opaqueData: Any) {
                            DraraTixLog.w("Footer icon2 failed to load")
                        }
                    }, null)
                }
            }
        }
    }

    override fun start() {
        //no op
    }

    override fun didTapBack() {
        navigationPresenter?.didTapBack()
    }

    override fun didTapForward() {
        navigationPresenter?.didTapForward()
    }

    override fun didTapURL(url: String) {
        urlPresenter?.didTapURL(url)
    }

    /**
     * Enabling shows the footer even if it was hidden, while disabling leaves visibility as it is.
     */
    override fun enableForwardNavigation(enable: Boolean) {
        if(enable){
            footerView.isVisible = true
        }
        footerView.enableForwardNavigation(enable)
    }

    override fun enableBackwardNavigation(enable: Boolean) {
        if(enable){
            footerView.isVisible = true
        }
        footerView.enableBackNavigation(enable)
    }

    override fun setVisible(visible: Boolean) {
        footerView.isVisible = visible
    }
}
