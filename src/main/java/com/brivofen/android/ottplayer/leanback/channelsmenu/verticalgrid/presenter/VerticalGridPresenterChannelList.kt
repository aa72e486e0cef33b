/*
 * Lays out one category's channel grid and moves its selection to the playing channel. After each
 * bind it waits SELECT_DELAY and then selects that channel's position, or position 1 when the
 * channel lies outside this category. On the first open of the menu it also requests focus and
 * clears the shared isFirstMenuOpen flag. When it is registered with EventBus, NumberKeyEvent
 * moves the selection to a typed channel number. saveCurrentSelectedIndex and selectCurrentIndex
 * store and restore the position, and stopFocusHandler cancels a pending selection.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.os.Handler
import androidx.leanback.widget.FocusHighlight.ZOOM_FACTOR_NONE
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.VerticalGridView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.channelsmenu.events.NumberKeyEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.isFirstMenuOpen
import com.brivofen.android.ottplayer.utils.CategoriesUtil

import org.greenrobot.eventbus.Subscribe

internal class VerticalGridPresenterChannelList(var categoryId: Long) : VerticalGridPresenter(ZOOM_FACTOR_NONE, false) {

    private var gridView: VerticalGridView? = null
    /**
     * Set only in createGridViewHolder, so a later change to categoryId does not update it until a
     * new holder is created.
     */
    private var isCategoryAll = false

    private val selectDelayHandler = Handler()

    /**
     * This is null when the grid was never bound at save time, and selectCurrentIndex then falls
     * back to 0.
     */
    var currentSelectedChannelIndex: Int? = 0

    override fun createGridViewHolder(parent: ViewGroup?): ViewHolder {
        val vh = super.createGridViewHolder(parent)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.START
        vh.gridView.layoutParams = layoutParams
        setShadowEnabled(false)
        isCategoryAll = categoryId.toString() == CategoriesUtil.CAT_ALL

        return vh
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        super.onBindViewHolder(viewHolder, item)

        // The check uses the grid stored by an earlier bind. On the first bind gridView is null,
        // so the selection is always scheduled.
        if (gridView != null && gridView?.adapter?.itemCount == 0) {
            return
        }

        if (viewHolder == null) {
            return
        } else {
            gridView = (viewHolder as ViewHolder).gridView
        }

        // The runnable reads gridView when it runs, not when it is posted. stopFocusHandler
        // cancels it.
        selectDelayHandler.postDelayed(object : Runnable {
            override fun run() {

                val channelIndex = ChannelController.getCurrentSelectedChannelIndex()
                val currentChannelCategoryId = ChannelController.getChannelCategoryId(channelIndex)
                var channelPositionInList = getChannelPositionInList(channelIndex, currentChannelCategoryId)

                when {
                    isCategoryAll || categoryId == currentChannelCategoryId -> gridView?.selectedPosition = channelPositionInList

                    else -> {
                        // A channel from another category selects position 1 instead.
                        channelPositionInList = 1
                        gridView?.selectedPosition = channelPositionInList
                    }
                }

                // The flag is shared across the menu, so only the first grid whose delayed run
                // gets here takes focus.
                if (isFirstMenuOpen) {
                    gridView?.requestFocus()
                    isFirstMenuOpen = false
                }
            }
        }, SELECT_DELAY)
    }

    fun stopFocusHandler() {
        selectDelayHandler.removeCallbacksAndMessages(null)
    }

    @Subscribe
    fun onNumberEvent(event: NumberKeyEvent) {
        // Channel numbers start at 1, so typing 5 gives channel index 4.
        val channelIndex = event.channelNumber - 1
        val currentChannelCategoryId = ChannelController.getChannelCategoryId(channelIndex)

        val isCurrentlyEnteredChannelInCurrentCategory = isCategoryAll || categoryId == currentChannelCategoryId
        val channelPositionInList = getChannelPositionInList(channelIndex, currentChannelCategoryId)
        // Used only when the typed channel is outside this category, with one added like the other
        // positions.
        val channelIndexInFavorites = ChannelController.getApproximateIndex(event.channelNumber, categoryId) + 1

        when {
            isCurrentlyEnteredChannelInCurrentCategory -> gridView?.selectedPosition = channelPositionInList
            else -> gridView?.selectedPosition = channelIndexInFavorites
        }
    }

    /**
     * Positions are one greater than the list index. In the all category, a channel missing from
     * the visible list gives indexOf -1 and so position 0. Other categories pass the 1-based
     * channel number to the controller.
     */
    private fun getChannelPositionInList(channelIndex: Int, currentChannelCategoryId: Long): Int {
        val channelPositionInList: Int

        when {
            isCategoryAll -> {
                val channel = ChannelController.getChannelByIndex(channelIndex)
                val channelIndexInAll = ChannelController.getAllVisibleChannels().indexOf(channel)
                channelPositionInList = channelIndexInAll + 1
            }

            else -> {
                channelPositionInList = ChannelController.getChannelPositionByCategory(currentChannelCategoryId, channelIndex + 1)
            }
        }

        return channelPositionInList
    }

    /**
     * Meant to pair with selectCurrentIndex, which requests focus and restores this position.
     */
    fun saveCurrentSelectedIndex() {
        currentSelectedChannelIndex = gridView?.selectedPosition
    }

    fun selectCurrentIndex() {
        gridView?.requestFocus()
        gridView?.selectedPosition = currentSelectedChannelIndex ?: 0
    }
}
