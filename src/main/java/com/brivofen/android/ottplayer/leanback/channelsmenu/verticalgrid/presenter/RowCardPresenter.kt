/*
 * Draws one channel card in the channels menu and handles the right key pressed on it.
 * onBindViewHolder fills in the channel's logo, name and number, then picks one state for the
 * card: locked, no access, or EPG filled from the row's programme list. The right key either asks
 * for the channel password, shows a no-access toast, or posts a RightKeyEvent on the default
 * EventBus. After a correct password, unlockInfo marks the card unlocked and redraws its EPG, and
 * a RightKeyEvent follows after UNLOCK_SLIDE_DELAY. onUnbindViewHolder resets the unlock flag and
 * cancels pending posts, so recycled cards start locked again.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.os.Handler
import androidx.leanback.widget.Presenter
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.events.RightKeyEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.RowCardView
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.utils.ToastUtil

import org.greenrobot.eventbus.EventBus

class RowCardPresenter : Presenter() {

    /**
     * A single handler shared by every card this presenter binds. Unbinding any card clears all
     * its callbacks, which also cancels a pending slide-in that belongs to another card.
     */
    private val slideInHandler = Handler()

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val imageCardView = RowCardView(parent?.context)

        return ViewHolder(imageCardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val row = item as ChannelItemRow
        val imageCardView = viewHolder?.view as RowCardView

        // The listener is replaced on every bind, so it always captures the row now shown. The
        // lookup inside uses the card's channelId, which updateChannelInfo sets below.
        imageCardView.setOnKeyListener { _, keyCode, event ->
            handleKeyPress(keyCode, event, imageCardView, row)
        }

        updateChannelInfo(imageCardView, row)

        // Order matters here. The lock check comes first, so a locked channel with access 0 shows
        // the locked image. Only a channel that is neither locked nor at access 0 gets its EPG
        // drawn.
        when {
            row.isLocked() == true -> handleLockedChannel(imageCardView)
            row.access == 0 -> handleNoAccessChannel(imageCardView)
            else -> updateEpgInfo(imageCardView, row.epgList, row.channelId)
        }

    }

    private fun handleNoAccessChannel(imageCardView: RowCardView) {
        imageCardView.setCurrentEpgTitle(EMPTY_STRING)
        imageCardView.setNextEpgTitle(EMPTY_STRING)
        imageCardView.setDefaultOnErrorImageId(R.drawable.paid_channel)
        imageCardView.shouldSHowProgressBar = false
        clearEpgInfoFields(imageCardView)
    }

    private fun updateChannelInfo(imageCardView: RowCardView, item: ChannelItemRow) {
        imageCardView.channelId = item.channelId ?: EMPTY_STRING
        imageCardView.setChannelLogo(item.channelLogo)
        imageCardView.setChannelName(item.channelName)
        imageCardView.setChannelNumber(item.channelNumber.toString())
    }

    /**
     * Goes through the list in order. Each entry that started before now is written to the current
     * fields, and every other entry to the next fields, so when several entries qualify the last
     * one in the list wins.
     */
    private fun updateEpgInfo(imageCardView: RowCardView, epgList: List<EpgDbModel>?, channelId: String?) {
        // A recycled card still shows the programmes of its last channel, so the fields that no
        // entry below sets are left empty.
        imageCardView.setCurrentEpgTitle(EMPTY_STRING)
        imageCardView.setNextEpgTitle(EMPTY_STRING)
        clearEpgInfoFields(imageCardView)
        if (epgList != null) {
            for (epg in epgList) {
                // Start and stop are multiplied by SECOND (1000) before they are formatted and
                // checked, and a null start counts as 0. For example, start 60 and stop 120 become
                // 60000 and 120000.
                val epgStart = (epg.start ?: 0L) * SECOND.toLong()
                val epgEnd = epg.stop * SECOND.toLong()
                val epgFrom = FormatterHelper.formatTime(epgStart)
                val epgTo = FormatterHelper.formatTime(epgEnd)
                val time = String.format(EPG_TIME_FORMAT, epgFrom, epgTo)

                if (isEpgCurrent(epgStart))
                    loadCurrentEpg(imageCardView, time, epg, channelId)
                else
                    loadNextEpgInfo(imageCardView, time, epg)
            }
        }

        // The no-info layout appears only for a null or empty list. A non-empty list leaves the
        // fields as the loop set them, or empty.
        if (epgList == null || epgList.isEmpty()) {
            loadMissingEpgLayout(imageCardView)
        }
    }

    /**
     * Sets both card flags before drawing. isInfoUnlocked makes handleKeyPress skip the password
     * dialog for this card until unbind. The EPG is then redrawn from the given list, even though
     * bind had shown the locked layout.
     */
    fun unlockInfo(view: RowCardView, epgList: List<EpgDbModel>?, channelId: String?) {
        view.shouldSHowProgressBar = true
        view.isInfoUnlocked = true
        view.showProgressBar()

        ChannelController.temporaryUnlockChannelsWithSamePin(channelId)
        updateEpgInfo(view, epgList, channelId)
    }

    private fun loadMissingEpgLayout(rootView: RowCardView) {
        rootView.setCurrentEpgTitle(rootView.resources.getString(R.string.no_info))
        rootView.setNextEpgTitle(rootView.resources.getString(R.string.no_info))
        rootView.setDefaultOnErrorImageId(R.drawable.no_info)
        rootView.shouldSHowProgressBar = false

        clearEpgInfoFields(rootView)
    }

    private fun handleLockedChannel(rootView: RowCardView) {
        rootView.setCurrentEpgTitle(EMPTY_STRING)
        rootView.setNextEpgTitle(EMPTY_STRING)
        rootView.setDefaultOnErrorImageId(R.drawable.locked_channel)
        rootView.shouldSHowProgressBar = false

        clearEpgInfoFields(rootView)
    }

    /**
     * Blanks the times, descriptions, categories and thumbnail and hides the reminder marker. It
     * leaves both titles alone, so each caller sets those itself.
     */
    private fun clearEpgInfoFields(rootView: RowCardView) {
        rootView.setCurrentEpgTime(EMPTY_STRING)
        rootView.setNextEpgTime(EMPTY_STRING)
        rootView.setCurrentEpgDescription(EMPTY_STRING)
        rootView.setCurrentEpgCategory(EMPTY_STRING)
        rootView.setNextEpgCategory(EMPTY_STRING)
        rootView.setNextEpgDescription(EMPTY_STRING)
        rootView.setCurrentEpgThumb(EMPTY_STRING)
        rootView.setNotificationVisibility(View.GONE)
    }

    private fun loadCurrentEpg(rootView: RowCardView, time: String, epg: EpgDbModel, channelId: String?) {
        rootView.setCurrentEpgTime(time)
        rootView.setCurrentEpgTitle(epg.title)
        rootView.setCurrentEpgDescription(epg.subtitle)
        rootView.setCurrentEpgCategory(epg.majorCategory)

        // The progress is computed in unscaled values. For example, start 1000, stop 1600 and now
        // 1300 give 300 out of 600.
        val epgStartTimeInSeconds = epg.start ?: 0L
        val epgDuration = epg.stop - epgStartTimeInSeconds

        rootView.setEpgProgress(
            (ServerTimeHelper.getCurrentTimeInSecconds() - epgStartTimeInSeconds).toInt(),
            epgDuration.toInt())

        rootView.setCurrentEpgThumb(ChannelController
            .getThumbForLive(channelId, ServerTimeHelper.getCurrentTimeInSecconds()))
    }

    private fun loadNextEpgInfo(rootView: RowCardView, time: String, epg: EpgDbModel) {
        rootView.setNextEpgTime(time)
        rootView.setNextEpgTitle(epg.title)
        rootView.setNextEpgCategory(epg.majorCategory)
        rootView.setNextEpgDescription(epg.subtitle)
        // The reminder marker reflects only the entry written last to the next fields.
        rootView.setNotificationVisibility(if (epg.hasReminder) View.VISIBLE else View.GONE)
    }

    /**
     * Only the start is tested, so an entry that has already ended still counts as current.
     */
    private fun isEpgCurrent(startTime: Long): Boolean =
        startTime < ServerTimeHelper.getCurrentTime()

    /**
     * Clearing isInfoUnlocked here stops a recycled card from skipping the password check for its
     * next channel.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        val imageCardView = viewHolder?.view as RowCardView
        imageCardView.clearHandler()
        imageCardView.isInfoUnlocked = false

        slideInHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Acts only on a right-key ACTION_DOWN. The return value tells the view whether the key was
     * consumed, and only the plain case returns true.
     */
    private fun handleKeyPress(keyCode: Int, event: KeyEvent, imageCardView: RowCardView, item: ChannelItemRow): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN) {
            // If the channel is not found, the key is left unconsumed.
            val channelItem = ChannelController.getChannelItemByID(imageCardView.channelId) ?: return false

            return when {
                // This uses the controller's current lock state, not the row's, and a card already
                // unlocked by password goes straight to the last branch.
                channelItem.isLocked == true && !imageCardView.isInfoUnlocked -> {
                    val fragment = ChannelPasswordDialogFragment.newInstance(channelItem)
                    fragment.isCancelable = false
                    fragment.setOnPasswordCheckListener(object : ChannelPasswordDialogFragment.OnPasswordCheckedListener {
                        override fun onPasswordCheck(isCorrect: Boolean) {
                            if (isCorrect) {
                                unlockInfo(imageCardView, item.epgList, item.channelId)
                                // The delay lets the unlocked EPG show before the slide event is
                                // posted with the card's channelId at run time.
                                slideInHandler.postDelayed(object : Runnable {
                                    override fun run() {
                                        val rightKeyEvent = RightKeyEvent(imageCardView.channelId)
                                        EventBus.getDefault().post(rightKeyEvent)
                                    }

                                }, UNLOCK_SLIDE_DELAY)
                            }
                        }
                    })

                    // The dialog appears only when the card's context is a ChannelsMenuActivity.
                    // Otherwise nothing is shown and the key is still not consumed.
                    if (imageCardView.context is ChannelsMenuActivity) {
                        fragment.show((imageCardView.context as ChannelsMenuActivity).supportFragmentManager, EMPTY_STRING)
                    }

                    false
                }

                // access 0 gets a toast, and the key is left unconsumed.
                channelItem.access == 0 -> {
                    ToastUtil.showStyledToastMessage(
                        imageCardView.context ?: return false,
                        imageCardView.context.getString(R.string.no_access_channel),
                        -1)

                    false
                }

                else -> {
                    val rightKeyEvent = RightKeyEvent(imageCardView.channelId)
                    EventBus.getDefault().post(rightKeyEvent)

                    return true
                }
            }
        }
        return false
    }
}
