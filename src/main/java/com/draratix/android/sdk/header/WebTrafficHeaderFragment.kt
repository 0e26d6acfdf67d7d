/*
 * Builds and drives the header bar shown above web traffic pages. A platform Fragment inflates the
 * header layout, caches its child views, and forwards taps on the close, next and finish buttons
 * to the presenter. The presenter then calls the set, show and hide methods to change the title,
 * colors, sizes, countdown, spinner and page indicators. Every view field is lateinit and assigned
 * only in onCreateView, so those methods must not run before it, and presenter must be set before
 * any tap.
 */
package com.draratix.android.sdk.header

import android.annotation.TargetApi
import android.app.Fragment
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.draratix.android.R
import com.draratix.android.sdk.utility.DraraTixViewUtilities
import com.draratix.android.sdk.utility.Utils

class WebTrafficHeaderFragment : Fragment(), WebTrafficHeaderContract.View {

    override lateinit var presenter: WebTrafficHeaderContract.Presenter

    lateinit var header: View
    lateinit var headerContainer: LinearLayout

    lateinit var closeButton: ImageView
    lateinit var nextButton: RelativeLayout
    lateinit var nextButtonText: TextView
    lateinit var nextButtonChevron: ImageView
    lateinit var finishButton: RelativeLayout
    lateinit var finishButtonText: TextView
    lateinit var finishButtonChevron: ImageView
    lateinit var countDownText: TextView
    lateinit var spinner: ProgressBar
    // page count funcs
    lateinit var pageCountIndicator: LinearLayout
    lateinit var titleTextView: TextView
    /**
     * Holds the indicator lines in the order setPageCount created them, so a list position is the
     * page index that setPageCountState takes.
     */
    private val pageCountViews = ArrayList<View>()

    override fun setTitleText(text: String) {
        // The title, button labels and countdown all go through Utils.getSpannedText before
        // display.
        titleTextView.text = Utils.getSpannedText(text)
    }

    override fun setMinHeight(minHeight: Int) {
        headerContainer.minimumHeight = convertDpToPixel(minHeight)
    }

    override fun setBackgroundColor(color: Int) {
        headerContainer.setBackgroundColor(color)
    }

    @TargetApi(16)
    override fun setPageCount(count: Int, color: Int) {
        pageCountIndicator.visibility = View.VISIBLE

        // Each pass inflates one indicator into pageCountIndicator; a second call appends more
        // lines and never clears the old ones.
        for (i in 0 until count) {
            // Because a root is passed, inflate attaches the new layout and returns
            // pageCountIndicator itself, so findViewById searches the whole container.
            val pageCountView = activity.layoutInflater.inflate(R.layout.draratix_page_count_indicator, pageCountIndicator).findViewById<View>(R.id.page_count_line)
            pageCountView.setBackgroundColor(color)
            // Renaming the id is what lets the next pass find the line it just added: the earlier
            // lines no longer carry page_count_line. With count 3, the lines end up with ids 0, 1
            // and 2.
            pageCountView.id = i
            pageCountViews.add(pageCountView)
        }
    }

    @TargetApi(16)
    override fun setPageCountState(index: Int, color: Int) {
        // index must be below the number of lines added so far, or the list throws
        // IndexOutOfBoundsException.
        pageCountViews[index].setBackgroundColor(color)
    }

    override fun hidePageCount() {
        // INVISIBLE keeps the indicator's space in the layout, unlike the GONE used by the other
        // hide methods.
        pageCountIndicator.visibility = View.INVISIBLE
    }

    override fun showNextButton(text: String, color: Int, chevronColor: Int, minHeight: Int, minWidth: Int) {
        nextButton.visibility = View.VISIBLE
        nextButtonText.text = Utils.getSpannedText(text)
        // mutate() gives this background its own drawable state, so the color filter does not tint
        // other views that share the resource.
        nextButton.background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
        nextButton.minimumHeight = convertDpToPixel(minHeight)
        nextButton.minimumWidth = convertDpToPixel(minWidth)
        nextButtonChevron.setColorFilter(chevronColor, PorterDuff.Mode.SRC_IN)
    }

    override fun hideNextButton() {
        nextButton.visibility = View.GONE
    }

    override fun setCountDown(countDown: String) {
        countDownText.visibility = View.VISIBLE
        countDownText.text = Utils.getSpannedText(countDown)
    }

    override fun hideCountDown() {
        countDownText.visibility = View.GONE
    }

    override fun showFinishButton(text: String, color: Int, chevronColor: Int, minHeight: Int, minWidth: Int) {
        finishButton.visibility = View.VISIBLE
        finishButtonText.text = Utils.getSpannedText(text)
        finishButton.background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
        finishButton.minimumWidth = convertDpToPixel(minWidth)
        finishButton.minimumHeight = convertDpToPixel(minHeight)
        finishButtonChevron.setColorFilter(chevronColor, PorterDuff.Mode.SRC_IN)
    }

    override fun hideFinishButton() {
        finishButton.visibility = View.GONE
    }

    override fun showCloseButton(color: Int) {
        val drawable: Drawable
        // From Lollipop on, getDrawable takes a theme argument; null loads the drawable without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = activity.resources.getDrawable(R.drawable.draratix_close_button, null)
        } else {
            @Suppress("DEPRECATION")
            drawable = activity.resources.getDrawable(R.drawable.draratix_close_button)
        }

        // The close icon is mutated before tinting, for the same reason as the button backgrounds.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
        closeButton.setImageDrawable(drawable)
        closeButton.visibility = View.VISIBLE
    }

    override fun hideCloseButton() {
        closeButton.visibility = View.GONE
    }

    override fun showProgressSpinner(color: Int) {
        spinner.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        spinner.visibility = View.VISIBLE
    }

    /**
     * Keeps whatever tint an earlier showProgressSpinner(color) call applied.
     */
    override fun showProgressSpinner() {
        spinner.visibility = View.VISIBLE
    }

    override fun hideProgressSpinner() {
        spinner.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        header = inflater.inflate(R.layout.draratix_header, container, false)
        headerContainer = header.findViewById(R.id.draratix_header) as LinearLayout
        titleTextView = header.findViewById(R.id.draratix_title) as TextView
        closeButton = header.findViewById(R.id.draratix_close_button) as ImageView

        nextButton = header.findViewById(R.id.draratix_next_container) as RelativeLayout
        nextButtonText = header.findViewById(R.id.draratix_next) as TextView
        nextButtonChevron = header.findViewById(R.id.draratix_next_chevron) as ImageView

        finishButtonText = header.findViewById(R.id.draratix_finish) as TextView
        finishButtonChevron = header.findViewById(R.id.draratix_finish_chevron) as ImageView
        finishButton = header.findViewById(R.id.draratix_finish_container) as RelativeLayout
        countDownText = header.findViewById(R.id.draratix_countdown) as TextView

        // The lambdas read presenter when tapped, so it may be assigned after this method runs, as
        // long as that happens before the first tap.
        finishButton.setOnClickListener { presenter.didTapFinish() }
        closeButton.setOnClickListener { presenter.didTapClose() }
        nextButton.setOnClickListener { presenter.didTapNext() }

        spinner = header.findViewById(R.id.draratix_progress_spinner) as ProgressBar
        pageCountIndicator = header.findViewById(R.id.draratix_page_count) as LinearLayout

        return header
    }

    /**
     * Needs the fragment attached to an activity, since it reads activity.applicationContext for
     * the screen density.
     */
    fun convertDpToPixel(dp: Int): Int {
        return DraraTixViewUtilities.convertDpToPixel(dp, activity.applicationContext)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
