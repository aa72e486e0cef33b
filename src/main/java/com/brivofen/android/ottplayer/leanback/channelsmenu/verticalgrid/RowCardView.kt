/*
 * Renders one channel row of the Leanback channels menu, showing the channel number, logo and
 * name, the current and next EPG entries, a thumbnail, a progress seek bar and a reminder icon.
 * The setters only write into views inflated from item_channel_menu_row in init, so they can run
 * in any order after construction. Selection drives the rest: setSelected recolors the row,
 * toggles the arrow and posts a delayed animateView. animateView then runs ResizeAnimation to move
 * the card and thumbnail heights between notSelectedSize and selectedSize. isExpanded records the
 * direction of the last animation, so a row that never grew is only recolored when it loses
 * selection.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

import android.app.Activity
import android.content.Context
import android.os.Handler
import androidx.annotation.DrawableRes
import androidx.leanback.widget.BaseCardView
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.SeekBar

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.views.MontserratStateTextView

class RowCardView(context: Context?) : BaseCardView(context) {

    /**
     * Set to the focus value when an animation starts, and read by animateView to skip shrinking a
     * row that never expanded.
     */
    var isExpanded: Boolean = false
    var channelId: String = ""
    @DrawableRes
    private var defaultErrorImageId = R.drawable.no_info

    /**
     * Pixel height of the expanded row, read from dimens in init; it is also the target height for
     * the Glide thumbnail.
     */
    var selectedSize: Int = 0

    /**
     * Pixel height of the collapsed row, read from dimens in init.
     */
    var notSelectedSize: Int = 0

    /**
     * Handler() binds to the looper of the thread that constructs the view, so the posted
     * animateView runs on that thread.
     */
    private var animationHandler: Handler? = null
    /**
     * Only checked when an expanding animation ends; if false, the seek bar stays invisible after
     * the row grows.
     */
    var shouldSHowProgressBar = true
    /**
     * Carries the delayed title-scroll restart, and is cleared by setSelected and clearHandler.
     */
    internal var scrollHandler: Handler? = null
    var isInfoUnlocked: Boolean = false

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        cardType = CARD_TYPE_MAIN_ONLY
        animationHandler = Handler()
        scrollHandler = Handler()
        // Inflating with this card as root makes the layout's children its descendants, which
        // every findViewById in the setters depends on.
        LayoutInflater.from(getContext()).inflate(R.layout.item_channel_menu_row, this)
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent))

        selectedSize = getContext().resources.getDimensionPixelSize(R.dimen.channel_list_selected_size)
        notSelectedSize = getContext().resources.getDimensionPixelSize(R.dimen.channel_list_not_selected_size)
        onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, focused: Boolean) {
                if (focused) {
                    // Restart the title marquee a moment after the row gains focus
                    val tvInfoTitle = findViewById<MontserratStateTextView>(R.id.channelsMenuRowInfoTitle)
                    // Horizontal scrolling is switched off now and back on 1000 ms later. If
                    // selection leaves the row first, setSelected clears scrollHandler and the
                    // second step never runs.
                    tvInfoTitle.setHorizontallyScrolling(false)
                    scrollHandler?.postDelayed({
                        val tvInfoTitle = findViewById<MontserratStateTextView>(R.id.channelsMenuRowInfoTitle)
                        tvInfoTitle.setHorizontallyScrolling(true)
                    }, 1000)
                }
            }
        }
    }

    fun setChannelNumber(channelNumber: String?) {
        val tvChannelNumber = findViewById<MontserratStateTextView>(R.id.channelMenuRowChannelNumber)
        tvChannelNumber.text = channelNumber
    }

    fun setChannelLogo(channelLogo: Images?) {
        val ivChannelLogo = findViewById<ImageView>(R.id.channelMenuRowChannelLogo)
        ThumbnailLoadingHelper.loadCenterLogo(ivChannelLogo, channelLogo)
    }

    fun setChannelName(channelName: String?) {
        val tvChannelName = findViewById<MontserratStateTextView>(R.id.channelsMenuChannelName)
        tvChannelName.text = channelName
    }

    fun setCurrentEpgTime(time: String?) {
        val tvInfoTime = findViewById<MontserratStateTextView>(R.id.channelsMenuRowInfoTime)
        tvInfoTime.text = time
    }

    fun setCurrentEpgTitle(title: String?) {
        val tvInfoTitle = findViewById<MontserratStateTextView>(R.id.channelsMenuRowInfoTitle)
        tvInfoTitle.text = title
    }

    fun setCurrentEpgDescription(subTitle: String?) {
        val tvDescription = findViewById<MontserratStateTextView>(R.id.channelsMenuRowDescription)
        tvDescription.text = subTitle
    }

    fun setCurrentEpgCategory(category: String?) {
        val tvCategory = findViewById<MontserratStateTextView>(R.id.channelsMenuRowCategory)
        tvCategory.text = category
    }

    /**
     * Builds fresh options on each call: centerCrop, low priority, defaultErrorImageId as the
     * error drawable, and a size of imageWidth by selectedSize so the image fits the expanded row.
     */
    fun setCurrentEpgThumb(thumbNail: String?) {

        val imageWidth = context.resources.getDimensionPixelSize(R.dimen.channel_list_image_width)
        val requestOptions = RequestOptions().centerCrop().priority(Priority.LOW)
                .error(defaultErrorImageId)
                .override(imageWidth, selectedSize)

        if (context == null) {
            return
        }
        // Glide.with rejects a destroyed Activity, so loading stops here instead.
        if (context is Activity && (context as Activity).isDestroyed) {
            return
        }

        Glide.with(this.context)
                .load(thumbNail)
                .apply(requestOptions)
                .into(this.findViewById<ImageView>(R.id.channelMenuRowChannelThumb))
    }

    fun setNextEpgTime(time: String?) {
        val tvInfoTime = findViewById<MontserratStateTextView>(R.id.channelsMenuRowInfoTimeNext)
        tvInfoTime.text = time
    }

    fun setNextEpgTitle(title: String?) {
        val tvInfoTitle = findViewById<MontserratStateTextView>(R.id.channelsMenuRowInfoTitleNext)
        tvInfoTitle.text = title
    }

    fun setNextEpgDescription(subTitle: String?) {
        val tvDescription = findViewById<MontserratStateTextView>(R.id.channelsMenuRowDescriptionNext)
        tvDescription.text = subTitle
    }

    fun setNextEpgCategory(category: String?) {
        val tvCategory = findViewById<MontserratStateTextView>(R.id.channelsMenuRowCategoryNext)
        tvCategory.text = category
    }

    /**
     * max is set before progress so the value is clamped against the new range. For example, with
     * an old max of 100, setting progress 150 first would clamp it to 100 before max became 200.
     */
    fun setEpgProgress(progress: Int, maxProgress: Int) {
        val seekBar = findViewById<SeekBar>(R.id.channelsMenuSeekBar)
        seekBar.max = maxProgress
        seekBar.progress = progress
    }

    /**
     * Chooses the selected or not-selected palette from focused and applies it. The background
     * color goes to the row background, and the border color goes to the top, bottom and side
     * lines; any of these views missing from the layout is skipped through the nullable lookup.
     */
    private fun changeBordersAndBackGround(focused: Boolean) {

        val selectedId = R.color.channel_row_background_selected
        val notSelectedId = R.color.channel_row_background_not_selected

        val borderSelectedRow = R.color.channel_row_border_selected
        val borderNotSelectedRow = R.color.channel_row_border_not_selected

        var currentRowColor = ContextCompat.getColor(context, selectedId)
        val backUpCurrentRowColor = ContextCompat.getColor(context, notSelectedId)

        var currentBorderColor = ContextCompat.getColor(context, borderSelectedRow)
        val backUpCurrentBorderColor = ContextCompat.getColor(context, borderNotSelectedRow)

        if (!focused) {
            currentRowColor = backUpCurrentRowColor
        }
        if (!focused) {
            currentBorderColor = backUpCurrentBorderColor
        }

        val channelsRowBackground: View? = findViewById(R.id.channelsRowBackground)
        channelsRowBackground?.setBackgroundColor(currentRowColor)

        val topLine: View? = findViewById(R.id.channelsRowTopLine)
        topLine?.setBackgroundColor(currentBorderColor)

        val bottomLine: View? = findViewById(R.id.channelsRowBottomLine)
        bottomLine?.setBackgroundColor(currentBorderColor)

        val borderLine: View? = findViewById(R.id.channelRowBorderLine)
        borderLine?.setBackgroundColor(currentBorderColor)

    }

    fun changeArrowVisibility(focused: Boolean) {

        // INVISIBLE rather than GONE keeps the arrow's space, so unselected rows keep the same
        // layout width.
        val visibility = if (focused)
            View.VISIBLE
        else
            View.INVISIBLE

        val selectedRowArrow: View = findViewById(R.id.selectedRowArrow)
        selectedRowArrow.visibility = visibility

        val selectedRowArrowImage: View = findViewById(R.id.selectedRowArrowImage)
        selectedRowArrowImage.visibility = visibility

    }

    /**
     * Gaining focus grows the row from notSelectedSize to selectedSize over 600 ms and shows the
     * extra texts. Losing focus reverses this over 500 ms and sets them GONE.
     */
    private fun animateView(focus: Boolean) {

        var startHeight = notSelectedSize
        var targetHeight = selectedSize
        var progressBarVisibility = View.VISIBLE
        var animationDelay = 600L

        if (!focus) {
            startHeight = selectedSize
            targetHeight = notSelectedSize
            progressBarVisibility = View.GONE
            animationDelay = 500
        }

        // A row that was never expanded is already at the collapsed height, so it only needs its
        // colors reset. Animating it would start from selectedSize and make it jump taller first.
        if (!this.isExpanded && !focus) {
            changeBordersAndBackGround(focus)
            return
        }

        val channelThumb: ImageView = findViewById(R.id.channelMenuRowChannelThumb)

        // ResizeAnimation takes the target height before the start height, matching its
        // constructor.
        val anim = ResizeAnimation(this, channelThumb, targetHeight, startHeight, progressBarVisibility)

        anim.duration = animationDelay
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {

                // After a shrink, or when shouldSHowProgressBar is false, the seek bar ends
                // INVISIBLE; it becomes visible only after an expansion.
                var progressBarVisibility = View.INVISIBLE

                if (focus && shouldSHowProgressBar) {
                    progressBarVisibility = View.VISIBLE
                }

                val seekBar = findViewById<SeekBar>(R.id.channelsMenuSeekBar)
                seekBar.visibility = progressBarVisibility
            }

            override fun onAnimationStart(animation: Animation?) {
                // isExpanded is updated at the start rather than the end, so a deselection that
                // arrives during the animation already sees the new state.
                isExpanded = focus
                val seekBar = findViewById<SeekBar>(R.id.channelsMenuSeekBar)
                seekBar.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        // The animation runs on the card itself, and each frame rewrites the layout heights in
        // ResizeAnimation.
        this.startAnimation(anim)

    }

    /**
     * Colors and arrow change at once, but the resize waits 2000 ms on select and 50 ms on
     * deselect. Scrolling quickly through rows therefore only expands the row where selection
     * rests.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        var delayMillis = 2000L
        if (!selected) {
            delayMillis = 50L
        }

        changeBordersAndBackGround(selected)

        changeArrowVisibility(selected)

        // A null token removes every pending runnable on each handler, cancelling any earlier
        // resize or title-scroll restart for this card.
        animationHandler?.removeCallbacksAndMessages(null)
        scrollHandler?.removeCallbacksAndMessages(null)
        animationHandler?.postDelayed({ animateView(selected) }, delayMillis)

    }

    /**
     * Shows the seek bar without checking shouldSHowProgressBar.
     */
    fun showProgressBar() {
        val seekBar = findViewById<SeekBar>(R.id.channelsMenuSeekBar)
        seekBar.visibility = View.VISIBLE
    }

    /**
     * Cancels the pending resize and title-scroll restart so that no posted runnable touches this
     * view later.
     */
    fun clearHandler() {
        this.animationHandler?.removeCallbacksAndMessages(null)
        this.scrollHandler?.removeCallbacksAndMessages(null)

    }

    /**
     * Only affects later setCurrentEpgThumb calls, because the request options are built per call.
     */
    fun setDefaultOnErrorImageId(@DrawableRes imageId: Int) {
        this.defaultErrorImageId = imageId
    }

    /**
     * Interpolates linearly from startHeight to targetHeight and writes the result into both the
     * card's and the thumbnail's layout height each frame. For example, start 100, target 300 and
     * interpolatedTime 0.25 give 150.
     */
    class ResizeAnimation(internal var view: View, internal var imageView: View, val targetHeight: Int, val startHeight: Int, val visibility: Int) : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val newHeight = (startHeight + (targetHeight - startHeight) * interpolatedTime).toInt()

            val lp: ViewGroup.LayoutParams = view.layoutParams
            lp.height = newHeight
            imageView.layoutParams.height = newHeight

            // Toggle the extra text views once the row is nearly fully expanded
            val thresHold: Int = view.context.resources.getDimensionPixelSize(R.dimen.channel_list_selected_size) - view.resources.getDimensionPixelSize(R.dimen.animation_offset)
            // The texts change visibility only above the threshold. With selected 300 and offset
            // 20 the threshold is 280: when expanding they appear in the last frames, and when
            // shrinking from 300 they are hidden in the first frames.
            if (newHeight > thresHold) {

                val tvCategory = view.findViewById<MontserratStateTextView>(R.id.channelsMenuRowCategory)
                tvCategory.visibility = visibility

                val tvCategoryNext = view.findViewById<MontserratStateTextView>(R.id.channelsMenuRowCategoryNext)
                tvCategoryNext.visibility = visibility

                val tvDescription = view.findViewById<MontserratStateTextView>(R.id.channelsMenuRowDescription)
                tvDescription.visibility = visibility

                val tvDescriptionNext = view.findViewById<MontserratStateTextView>(R.id.channelsMenuRowDescriptionNext)
                tvDescriptionNext.visibility = visibility

                val tvChannelName = view.findViewById<MontserratStateTextView>(R.id.channelsMenuChannelName)
                tvChannelName.visibility = visibility
            }
            // Mutating layout params does not trigger a layout pass by itself, so both views
            // request one.
            view.requestLayout()
            imageView.requestLayout()
        }

        /**
         * Returning true tells the animation framework that this animation changes the view's
         * bounds.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    /**
     * Expects a View visibility constant: VISIBLE, INVISIBLE or GONE.
     */
    fun setNotificationVisibility(visibility: Int) {
        val reminder = findViewById<ImageView>(R.id.reminderImageView)
        reminder.visibility = visibility
    }
}
