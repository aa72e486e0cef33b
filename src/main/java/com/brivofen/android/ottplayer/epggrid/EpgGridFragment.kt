/*
 * Shows a channel-by-time programme guide as three RecyclerViews: a horizontal time ruler, a
 * vertical channel column and a vertical list of programme rows, all driven by D-pad keys passed
 * in through dispatchKeyEvent. A window of channels from ChannelController is loaded in batches by
 * EpgGridLoadTask, which receives this fragment, the rows to load and the target adapter. Vertical
 * moves change currentChannelIndex and currentFocusPosition together and preload more rows near
 * either end. Horizontal moves shift firstShownTimestamp and currentFocusTimestamp in half-hour
 * steps, scroll the ruler and post HorizontalScrollEvent, while selectEpg posts EpgSelectedEvent
 * and refills the detail panel. A timer restarted each minute moves the now-line and refreshes the
 * live state of the selected programme until onStop cancels it.
 */
package com.brivofen.android.ottplayer.epggrid

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.channels.ChannelGridModel
import com.brivofen.android.ottplayer.epggrid.channels.ChannelsGridAdapter
import com.brivofen.android.ottplayer.epggrid.epg.EpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent
import com.brivofen.android.ottplayer.epggrid.epg.HorizontalScrollEvent
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent
import com.brivofen.android.ottplayer.epggrid.time.TimeAdapter
import com.brivofen.android.ottplayer.epggrid.time.TimeRange
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.getLiveStatusDrawable
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratStateTextView

import org.greenrobot.eventbus.EventBus

import java.util.Calendar

class EpgGridFragment : Fragment() {
    /**
     * Keeps the first non-null value given to currentChannelId and never changes after that, so
     * later jumps through goToChannel do not move it; liveUpdateEpgInfo uses it to mark the
     * programme the grid was opened on.
     */
    private var currentLocalChanId: String? = null
    private var currentLocalStartTime: Long? = null

    /**
     * The setter always stores the value, and copies it into currentLocalChanId only while that is
     * still null.
     */
    var currentChannelId: String? = null
        set(value) {
            field = value
            if (currentLocalChanId == null) {
                currentLocalChanId = field
            }
        }
    /**
     * Programme start in seconds, as in EPG.start; like currentChannelId, its first non-null value
     * is also kept in currentLocalStartTime.
     */
    var currentEpgStartTime: Long? = null
        set(value) {
            field = value
            if (currentLocalStartTime == null) {
                currentLocalStartTime = field
            }
        }
    /**
     * When false, initTime puts the focus on currentEpgStartTime instead of the current server
     * time.
     */
    var isStartedFromLive = true
    /**
     * Time cursor in milliseconds; a row change selects the programme that covers this time, and
     * horizontal scrolls move it by the same amount as the left edge.
     */
    private var currentFocusTimestamp = ServerTimeHelper.getCurrentTime()
    /**
     * Milliseconds at the grid's left edge; initTime sets it one hour before the rounded focus
     * time, and updateHourLine measures the now-line from it.
     */
    internal var firstShownTimestamp = ServerTimeHelper.getCurrentTime()
    /**
     * elapsedRealtime of the last navigation press that canPerformClick let through.
     */
    private var lastClickTime = 0L

    private val timeRangeList = ArrayList<TimeRange>()
    /**
     * One EpgModel per loaded channel row, in the same order as the programme RecyclerView;
     * currentChannelIndex indexes it and each epgItem list includes generated filler entries.
     */
    internal val epgGridInfoList = ArrayList<EpgModel>()
    /**
     * Backing list of the channel column adapter; rows are appended by handleDownBtnClicked and
     * inserted at the top by preloadChannels, so its size can differ from epgGridInfoList while a
     * load is pending.
     */
    private val channelsDataList = ArrayList<ChannelGridModel>()
    /**
     * Full channel list, read once when the fragment is constructed; every window and channel
     * lookup indexes into it.
     */
    private val channelsList = ChannelController.getChannelsForChannelMenu()
    /**
     * Position in the selected row's epgItem; row changes can leave it past the end, so the left
     * and right handlers clamp it before use.
     */
    internal var currentEpgIndex = 0
    internal var currentChannelIndex = 0
    private var shouldUpdateThumbnailOfLockedChannel = false
    /**
     * Focus row counted in the loaded list, compared against the first and last visible positions
     * of the programme list; up and down change it together with currentChannelIndex.
     */
    internal var currentFocusPosition = 0
    /**
     * Runs the delayed selection from selectCurrentTimeEpg and the delayed left-scroll events;
     * onStop clears it.
     */
    internal val handler = Handler()
    private val timeHandler = Handler()
    internal var firstEpgStartTime = 0L
    internal var lastEpgEndtTime = 0L
    /**
     * Debounces channel-number entry: each digit cancels the pending jump and starts a new
     * three-second wait.
     */
    private var selectByNumberChannelMenuHandler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_epg, container, false)

    /**
     * initTime must run before loadGridInfo, since initTimeAdapter builds the ruler from
     * firstShownTimestamp.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTime()
        EventBus.getDefault().post(HandleClockEvent(0))

        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager =
            LinearLayoutManager(context)

        // With no item animator, rows inserted at the top or appended by preloading appear without
        // an animation.
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).itemAnimator = null

        loadGridInfo(currentChannelId)
        updateHourLine()

        // The first tick falls on the next whole minute of the device clock; each later tick is
        // scheduled 60 seconds after the previous one.
        triggerTimeHandler(getMillisTillNextMinute())
    }

    /**
     * Returns milliseconds: at second 45 this gives 15000. It reads the device clock, not server
     * time.
     */
    private fun getMillisTillNextMinute() =
        (60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000L

    /**
     * Picks a window of channels around the target id, builds the three adapters and starts
     * loading its rows; goToChannel clears the lists before calling it again.
     */
    private fun loadGridInfo(firstChannelId: String?) {
        var index = channelsList.indexOfFirst {
            it.id == firstChannelId
        }

        // Keeps at least eight channels below the window start. Example: 20 channels with the
        // target at 15 gives 15 > 12, so the window starts at 12. With fewer than eight channels
        // this goes negative and the next check resets it to 0, as it does for an id that is not
        // found.
        if (index > channelsList.size - 8) {
            index = channelsList.size - 8
        }
        if (index < 0) {
            index = 0
        }
        // Row of the target inside the window; in the example above, 15 - 12 = 3. When the id is
        // not in the list, the focus starts on the window's first row.
        currentFocusPosition = channelsList.indexOfFirst {
            it.id == firstChannelId
        } - index
        if (currentFocusPosition < 0) currentFocusPosition = 0
        currentChannelIndex = currentFocusPosition

        // At most 12 channels; in the example above, min(24, 20) = 20 gives the eight channels 12
        // to 19.
        val lastIndex = if (index + 12 > channelsList.size) channelsList.size else index + 12
        var preloadChannels = channelsList.subList(index, lastIndex)

        if (requireView().findViewById<RecyclerView>(R.id.timeRecyclerView) != null) {
            val timeRecycler = requireView().findViewById<RecyclerView>(R.id.timeRecyclerView)
            initTimeAdapter(timeRecycler)
        }

        val channelRecycler = requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView)
        initChannelsAdapter(channelRecycler, preloadChannels)

        val epgRecycler = requireView().findViewById<RecyclerView>(R.id.epgRecyclerView)
        // The window start is passed on so that, after the first batch loads, preloadChannels can
        // add up to four channels above it.
        initEpgAdapter(epgRecycler, preloadChannels, index)
    }

    /**
     * Each tick posts UpdateEpgCurrentStatusEvent, moves the now-line and redraws the live badge
     * and thumbnail of the selected programme, then schedules the next tick; the loop ends only
     * when onStop clears timeHandler.
     */
    private fun triggerTimeHandler(delay: Long) {
        timeHandler.postDelayed({
            EventBus.getDefault().post(UpdateEpgCurrentStatusEvent())
            updateHourLine()

            context?.let { context ->
                val epg = getSelectedEpg()
                // A channel id that is not in channelsList counts as unlocked with access 0, which
                // liveUpdateEpgInfo shows as paid.
                val isLockedChannel =
                    channelsList.firstOrNull { channelItem -> channelItem.id == epg?.chan_id }?.isLocked
                        ?: false
                val channelAccess =
                    channelsList.firstOrNull { channelItem -> channelItem.id == epg?.chan_id }?.access
                        ?: 0
                if (epg != null) liveUpdateEpgInfo(
                    epg,
                    context,
                    isLockedChannel,
                    channelAccess
                )
            }
            triggerTimeHandler(60000)
        }, delay)
    }

    /**
     * Places the vertical now-line at the current server time, counted in whole minutes from the
     * left edge. Example: half_hour_width of 300 px gives 10 px per minute, so 45 minutes past the
     * left edge gives a 450 px margin; the minute division truncates, so seconds do not move the
     * line.
     */
    private fun updateHourLine() {
        context?.let { context ->
            val targetPosition = ServerTimeHelper.getCurrentTime()
            val set = ConstraintSet()
            set.clone(requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent))
            // When the grid has been scrolled so far right that the left edge is later than now,
            // the line and its label are hidden.
            if (targetPosition < firstShownTimestamp) {
                set.setVisibility(R.id.hourLineView, ConstraintSet.GONE)
                set.setVisibility(R.id.currentHourTextView, ConstraintSet.GONE)
                requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent)
                    .setConstraintSet(set)
                return
            } else {
                requireView().findViewById<View>(R.id.hourLineView).visibility = View.VISIBLE
                requireView().findViewById<MontserratStateTextView>(R.id.currentHourTextView).visibility = View.VISIBLE
            }
            val pixelsForOneMinute = (context.resources.getDimension(R.dimen.half_hour_width).toInt()) / 30
            val leftMargin =
                (targetPosition - firstShownTimestamp) / (60 * 1000) * pixelsForOneMinute
            val textWidth =
                context.resources.getDimension(R.dimen.current_hour_text_view_width)

            // Close to the left edge, the label is anchored just after timeLayout instead of being
            // centred on the line, which would push half of it past that edge.
            if (leftMargin < textWidth / 2) {
                set.connect(
                    R.id.currentHourTextView,
                    ConstraintSet.START,
                    R.id.timeLayout,
                    ConstraintSet.END
                )
                set.clear(R.id.currentHourTextView, ConstraintSet.END)
            } else {
                set.connect(
                    R.id.currentHourTextView,
                    ConstraintSet.START,
                    R.id.hourLineView,
                    ConstraintSet.START
                )
                set.connect(
                    R.id.currentHourTextView,
                    ConstraintSet.END,
                    R.id.hourLineView,
                    ConstraintSet.END
                )
            }

            set.setVisibility(R.id.hourLineView, ConstraintSet.VISIBLE)
            set.setVisibility(R.id.currentHourTextView, ConstraintSet.VISIBLE)
            set.setMargin(R.id.hourLineView, ConstraintSet.START, leftMargin.toInt())
            requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent)
                .setConstraintSet(set)
            // The label shows the current server time as HH:mm.
            requireView().findViewById<MontserratStateTextView>(R.id.currentHourTextView).text =
                TimeUtil.formatDateHHmm(targetPosition)
            requireView().findViewById<View>(R.id.hourLineView).requestLayout()
        }
    }

    /**
     * Selection and closing act on key up, while movement acts on key down, so a held D-pad key
     * repeats moves at the pace allowed by canPerformClick. The result is true on every path.
     */
    fun dispatchKeyEvent(event: KeyEvent?) =
        when {
            event != null && event.action == KeyEvent.ACTION_UP -> {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER -> handleCenterBtnClicked().let { true }
                    // Guide, green and back keys all close the grid through the activity's back
                    // handling.
                    KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_PROG_GREEN -> activity?.onBackPressed().let { true }
                    KeyEvent.KEYCODE_BACK -> activity?.onBackPressed().let { true }
                    else -> when {
                        DPadKeyHelper.isNumberKeyEvent(event.keyCode) -> {
                            if (event.action == KeyEvent.ACTION_UP) {
                                handleNumberEvent(event)
                                true
                            } else {
                                false
                            }
                        }
                        else -> true
                    }
                }
            }
            event != null && event.action == KeyEvent.ACTION_DOWN -> {
                when {
                    DPadKeyHelper.isLeftNavigationEvent(event.keyCode) -> {
                        // Horizontal moves are limited to one per 150 ms and vertical ones to one
                        // per 70 ms.
                        if (canPerformClick(150)) {
                            handleLeftBtnClicked()
                        }
                        true
                    }
                    DPadKeyHelper.isRightNavigationEvent(event.keyCode) -> {
                        if (canPerformClick(150)) {
                            handleRightBtnClicked()
                        }
                        true
                    }
                    DPadKeyHelper.isUpNavigationEvent(event.keyCode) -> {
                        if (canPerformClick(70)) {
                            handleUpBtnClicked()
                        }
                        true
                    }
                    DPadKeyHelper.isDownNavigationEvent(event.keyCode) -> {
                        if (canPerformClick(70)) {
                            handleDownBtnClicked()
                        }
                        true
                    }
                    DPadKeyHelper.isPageDownNavigationEvent(event.keyCode) -> {
                        // Page down does nothing on a locked row; otherwise it asks for a one-day
                        // jump, which validateScrollRight can shorten, then reselects the
                        // programme at the new focus time in the same row.
                        if (epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].isLocked.invoke()) {
                            true
                        } else {
                            scrollGridRight(86400000L)
                            selectCurrentTimeEpg(currentChannelIndex)
                            true
                        }
                    }
                    DPadKeyHelper.isPageUpNavigationEvent(event.keyCode) -> {
                        if (epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].isLocked.invoke()) {
                            true
                        } else {
                            // Page up passes isLongScroll, so validateScrollLeft gives either at
                            // least an hour or no scroll at all.
                            scrollGridLeft(86400000L, true)
                            selectCurrentTimeEpg(currentChannelIndex)
                            true
                        }
                    }
                    else -> true
                }
            }
            else -> true
        }

    /**
     * Converts the key to a digit (0 to 9 keycodes are consecutive) and shows it in the number
     * dialog; the channel number read three seconds after the last digit comes from
     * ToastUtil.selectedChannelNumber.
     */
    private fun handleNumberEvent(event: KeyEvent?) {
        event?.let { keyEvent ->
            var keyInput = (keyEvent.keyCode - KeyEvent.KEYCODE_0).toString()
            context?.let { context ->
                ToastUtil.showRectangularDialogChangingText(keyInput, context)
            }

            selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
            selectByNumberChannelMenuHandler.postDelayed({
                // The number is a 1-based position in channelsList, not the channel's own
                // channelNumber; positions outside the list just close the dialog.
                var position = Integer.valueOf(ToastUtil.selectedChannelNumber) - 1
                if (channelsList.isNotEmpty() && position >= 0 && position < channelsList.size) {
                    goToChannel(position)
                }
                ToastUtil.dismissDialog()
            }, 3000L)

        }
    }

    /**
     * Rebuilds the grid around the channel at this list position; the three lists are cleared
     * first because the init methods append to them.
     */
    private fun goToChannel(number: Int) {
        currentChannelId = channelsList[number].id
        timeRangeList.clear()
        epgGridInfoList.clear()
        channelsDataList.clear()
        loadGridInfo(currentChannelId)
    }

    /**
     * Stops the minute timer and pending selections; the number-entry handler is left for
     * onDestroyView.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacksAndMessages(null)
        timeHandler.removeCallbacksAndMessages(null)
    }

    /**
     * A channel number typed just before the grid closes is dropped with its dialog: the jump
     * would rebuild lists that no longer have a view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
        ToastUtil.dismissDialog()
    }

    /**
     * On a locked row, asks for the channel password. Otherwise, a programme that has not started
     * yet toggles its reminder, one that has started plays from its start while now has not passed
     * epg.valid, and anything later is ignored. Times here are compared in seconds.
     */
    private fun handleCenterBtnClicked() {
        if (epgGridInfoList.isNotEmpty() && channelsList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size) {
            val model = epgGridInfoList[currentChannelIndex]
            var channel: ChannelItem? = null
            // Scans every channel, so the last match wins; when none matches, channel stays null
            // and is passed to the dialog as is.
            channelsList.forEach { channelItem ->
                if (channelItem.id == model.chanId) {
                    channel = channelItem
                }
            }

            val isLocked = model.gridVisibleIsLocked

            val epg = getSelectedEpg()
            if (epg != null) {
                if (isLocked) {
                    // Not cancelable, so the back key does not close the password dialog.
                    ChannelPasswordDialogFragment.newInstance(channel).apply {
                        isCancelable = false
                        setOnPasswordCheckListener(object :
                            ChannelPasswordDialogFragment.OnPasswordCheckedListener {
                            override fun onPasswordCheck(checked: Boolean) {
                                if (checked) {
                                    // After a correct password, the flag stops liveUpdateEpgInfo
                                    // from drawing the locked image over the thumbnail, channels
                                    // with the same pin are unlocked for now, and the panel is
                                    // refilled before UnlockChannelEvent is posted.
                                    shouldUpdateThumbnailOfLockedChannel = true
                                    ChannelController.temporaryUnlockChannelsWithSamePin(channel?.id)
                                    populateEpgInfo(epg)
                                    channel?.let { channel ->
                                        EventBus.getDefault().post(UnlockChannelEvent(channel))
                                    }
                                }
                            }
                        })
                    }.show(requireFragmentManager(), "")
                } else {
                    val now: Long = ServerTimeHelper.getCurrentTimeInSecconds()
                    if (epg.start > now) {
                        activity?.let { context ->
                            ReminderHelper.handleReminderClick(
                                epg,
                                context,
                                {
                                    // Both reminder callbacks reselect the programme so the panel
                                    // and grid show the new reminder state.
                                    SetEpgReminder(epg).invoke()
                                    selectEpg(epg)
                                },
                                {
                                    ClearEpgReminder(epg).invoke()
                                    selectEpg(epg)
                                })
                        }
                    } else {
                        if (epg.valid < now) {
                            return
                        } else {
                            context?.let { context ->
                                playEpg(context, epg.chan_id, epg.start)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the focus one row down, keeping the same focus time. When the focus reaches the last
     * visible row and rows remain below it, both lists scroll and up to four more channels are
     * loaded after the last loaded one.
     */
    private fun handleDownBtnClicked() {
        shouldUpdateThumbnailOfLockedChannel = false
        var lastVisibleItemPosition =
            (requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

        if (currentFocusPosition >= channelsDataList.size - 1) {
            return
        }

        // Selection is tried first; if the next row is not in epgGridInfoList yet, nothing changes
        // and the press is lost.
        if (!selectCurrentTimeEpg(currentChannelIndex + 1)) return
        currentChannelIndex++

        if (currentFocusPosition >= lastVisibleItemPosition && lastVisibleItemPosition < channelsDataList.size - 1) {
            requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).scrollToPosition(
                currentChannelIndex
            )
            requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).scrollToPosition(
                currentChannelIndex
            )

            // The last loaded channel is found by channelNumber. Example: if it sits at index 19,
            // channels 20 to 23 are loaded, or fewer at the end of the list.
            var channelPosition =
                channelsList.indexOfFirst { it.channelNumber == channelsDataList.last().channelNumber } + 1

            if (channelPosition < channelsList.size) {
                var lastShownIndex =
                    if (channelPosition + 4 > channelsList.size) channelsList.size else channelPosition + 4
                var preloadChannels = channelsList.subList(channelPosition, lastShownIndex)

                val epgRecycler = requireView().findViewById<RecyclerView>(R.id.epgRecyclerView)
                with(epgRecycler) {
                    getDbEpgs(adapter!!, preloadChannels)
                }

                // Channel column rows are appended at once, while the matching programme rows
                // arrive when the load task finishes.
                preloadChannels.forEach {
                    channelsDataList.add(ChannelGridModel(it.channelNumber, it))
                }
            }
        }

        currentFocusPosition++
    }

    /**
     * Moves the focus one row up, keeping the same focus time. When the focus is on the third row
     * and earlier channels exist, up to four of them are loaded above first.
     */
    private fun handleUpBtnClicked() {
        val recycler: RecyclerView = requireView().findViewById(R.id.epgRecyclerView)
        val firstVisibleItemPosition = (recycler.layoutManager
                as LinearLayoutManager).findFirstVisibleItemPosition()

        shouldUpdateThumbnailOfLockedChannel = false
        if (currentFocusPosition == 2 && hasPreviousChannels()) {

            var firstChannelIndex = channelsList.indexOfFirst {
                it.id == epgGridInfoList[0].chanId
            }
            preloadChannels(firstChannelIndex, recycler)
        }

        // Stops at the first loaded row, or when the top row is both visible and focused.
        if (currentChannelIndex == 0 || (firstVisibleItemPosition == 0 && currentFocusPosition == 0)) {
            return
        }

        if (!selectCurrentTimeEpg(currentChannelIndex - 1)) return
        currentChannelIndex--

        if (currentFocusPosition <= firstVisibleItemPosition
            && (requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0
        ) {
            // The channel column can hold more rows than the programme list while a prepend is
            // pending, so its scroll target is shifted by the difference to keep the two lists on
            // the same channel.
            val rowCountDifference =
                (requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager
                        as LinearLayoutManager).itemCount - recycler.layoutManager!!.itemCount

            requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).scrollToPosition(
                currentChannelIndex + rowCountDifference
            )
            requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager!!.scrollToPosition(
                currentChannelIndex
            )
        }

        currentFocusPosition--
    }

    /**
     * True when the first loaded row is not the first channel in channelsList; false when either
     * list is empty.
     */
    private fun hasPreviousChannels() =
        if (channelsList.isNotEmpty() && epgGridInfoList.isNotEmpty()) channelsList[0].id != epgGridInfoList[0].chanId else false

    /**
     * Selects, in the given row, the first programme whose stop is at or after the focus time, or
     * the first entry when none is. Example: focus 20:00 and stops at 19:30 and 20:15 give index
     * 1. It returns false only for a row that is not loaded; an empty row returns true and leaves
     * the selection as it was.
     */
    private fun selectCurrentTimeEpg(index: Int): Boolean {
        if (index < epgGridInfoList.size && epgGridInfoList.isNotEmpty()) {
            val row = epgGridInfoList[index]
            if (row.epgItem.isEmpty()) return true

            var epgIndex =
                row.epgItem.indexOfFirst {
                    it.stop * 1000L >= currentFocusTimestamp
                }

            if (epgIndex < 0) {
                epgIndex = 0
            }

            val epg = row.epgItem[epgIndex]
            currentEpgIndex = epgIndex
            currentEpgStartTime = epg.start
            currentEpgStartTime?.let {
                // The selection event and panel update run 50 ms later on handler, so onStop drops
                // them if the fragment stops first.
                handler.postDelayed({
                    selectEpg(epg)
                }, 50)
            }
            return true
        }
        return false
    }

    /**
     * Compares the row against a cursor 30 minutes after the focus time. Example with focus 20:00
     * and cursor 20:30: a current programme ending at 21:00 only scrolls; a next one ending by
     * 20:30 only gets the focus; a next one ending later gets both. A generated next entry stops
     * the move.
     */
    private fun handleRightBtnClicked() {
        if (epgGridInfoList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size) {
            var row = epgGridInfoList[currentChannelIndex]
            var epgItemsList = row.epgItem
            if (epgItemsList.isEmpty()) {
                return
            }
            // Clamps the index, which a row change can leave outside this row.
            if (currentEpgIndex < 0) {
                currentEpgIndex = 0
            }
            if (currentEpgIndex >= epgItemsList.size) {
                currentEpgIndex = epgItemsList.size - 1
            }
            val currentEpg = epgItemsList[currentEpgIndex]
            val nextEpg =
                if ((currentEpgIndex + 1) >= epgItemsList.size) currentEpg else epgItemsList[currentEpgIndex + 1]
            var cursorPosition = currentFocusTimestamp + 1800000

            if (!nextEpg.isGenerated) {
                if ((currentEpg.stop * 1000) >= cursorPosition) {
                    scrollGridRight(1800000L)
                } else if ((nextEpg.stop * 1000) <= cursorPosition) {
                    moveFocusRight(nextEpg)
                } else {
                    scrollGridRight(1800000L)
                    moveFocusRight(nextEpg)
                }
            }
        }
    }

    /**
     * Selects the programme and moves the index forward; the caller has already decided whether
     * the grid scrolls.
     */
    private fun moveFocusRight(nextSelectedEpg: EPG) {
        selectEpg(nextSelectedEpg)
        currentEpgStartTime = nextSelectedEpg.start
        currentEpgIndex++
    }

    /**
     * Selects the programme and moves the index back, never below 0.
     */
    private fun moveFocusLeft(previousSelectedEpg: EPG) {

        this@EpgGridFragment.selectEpg(previousSelectedEpg)
        currentEpgStartTime = previousSelectedEpg.start
        currentEpgIndex--
        if (currentEpgIndex < 0) {
            currentEpgIndex = 0
        }
    }

    /**
     * Shifts the grid right by a validated amount: both timestamps and every row's startTime move
     * by the same milliseconds, and the ruler scrolls by half_hour_width pixels for each half
     * hour. Example: a full day is 48 half hours, so 300 px steps give 14400 px.
     * HorizontalScrollEvent carries the pixels, the new left edge and whether more than one half
     * hour moved.
     */
    private fun scrollGridRight(scrollCandidate: Long) {
        if (epgGridInfoList.isEmpty()) return
        val scroll = validateScrollRight(scrollCandidate)
        // A validated scroll of zero or less (the last real programme is already in view), or
        // under half an hour, leaves the grid untouched, as in scrollGridLeft.
        if (scroll < 1800000L) {
            return
        }
        // The validators return whole half hours, so this count matches the full time shift.
        val halfHours: Int = (scroll / 1800000L).toInt()
        currentFocusTimestamp += scroll
        firstShownTimestamp += scroll
        epgGridInfoList.forEach { epgModel ->
            epgModel.startTime = epgModel.startTime + scroll
        }
        updateHourLine()
        context?.let {
            val moveLeftDistance =
                it.resources.getDimension(R.dimen.half_hour_width).toInt() * halfHours
            requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).scrollBy(
                moveLeftDistance,
                0
            )
            val doubleScroll = halfHours > 1
            EventBus.getDefault().post(HorizontalScrollEvent(moveLeftDistance, firstShownTimestamp, doubleScroll))
        }
    }

    /**
     * Mirror of handleRightBtnClicked, with a cursor 30 minutes before the focus time. Example
     * with focus 20:00 and cursor 19:30: a current programme that started before 19:30 only
     * scrolls; a previous one starting after 19:30 only gets the focus; otherwise both. A
     * generated previous entry stops the move.
     */
    private fun handleLeftBtnClicked() {
        if (currentChannelIndex >= epgGridInfoList.size) {
            return
        }

        if (currentEpgIndex < 0) {
            currentEpgIndex = 0
        }

        if (epgGridInfoList.isEmpty() || epgGridInfoList[currentChannelIndex].epgItem.isEmpty()) {
            return
        }

        if (currentEpgIndex >= epgGridInfoList[currentChannelIndex].epgItem.size) {
            currentEpgIndex = epgGridInfoList[currentChannelIndex].epgItem.size - 1
        }
        val currentEpg = epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex]
        val prevEpg = if (currentEpgIndex == 0) currentEpg else
            epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex - 1]
        val cursorPosition = currentFocusTimestamp - 1800000

        if (!prevEpg.isGenerated) {
            if ((currentEpg.start * 1000) < cursorPosition) {
                scrollGridLeft(1800000L)
            } else if ((prevEpg.start * 1000) > cursorPosition) {
                moveFocusLeft(prevEpg)
            } else {
                scrollGridLeft(1800000L)
                moveFocusLeft(prevEpg)
            }
        }
    }

    /**
     * Same steps as scrollGridRight in the other direction, except that the scroll event goes
     * through handler and waits 50 ms when more than one half hour moved.
     */
    private fun scrollGridLeft(
        scrollCandidate: Long,
        isLongScroll: Boolean = false
    ) {
        if(epgGridInfoList.isEmpty()) return
        val scroll = validateScrollLeft(scrollCandidate, isLongScroll)
        if (scroll < 1800000L) {
            return
        }
        val halfHours = (scroll / 1800000L).toInt()
        currentFocusTimestamp -= scroll
        firstShownTimestamp -= scroll
        epgGridInfoList.forEach { epgModel ->
            epgModel.startTime = epgModel.startTime - scroll
        }
        updateHourLine()
        context?.let {
            val moveLeftDistance =
                it.resources.getDimension(R.dimen.half_hour_width).toInt() * halfHours
            requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).scrollBy(
                -moveLeftDistance,
                0
            )
            val doubleScroll = halfHours > 1
            val delay: Long = if (doubleScroll) 50 else 0
            handler.postDelayed({
                EventBus.getDefault().post(
                    HorizontalScrollEvent(-moveLeftDistance, firstShownTimestamp, doubleScroll)
                )
            }, delay)
        }
    }

    /**
     * Leaves the scroll as asked unless the first real programme of the selected row starts after
     * the new left edge. Then it allows the whole half hours between the current left edge and
     * that start, at least one, and none when that start is after the focus time minus 30 minutes.
     * Example: left edge 18:00, first real start 16:10, so 110 minutes gives 3, a 1.5 h scroll. A
     * row with only generated entries uses now instead.
     */
    private fun validateScrollLeft(
        scroll: Long,
        isLongScroll: Boolean
    ): Long {
        var cursorPosition: Long = firstShownTimestamp - scroll
        val epg = epgGridInfoList[currentChannelIndex].epgItem.firstOrNull { !it.isGenerated }

        val epgStart = epg?.start ?: ServerTimeHelper.getCurrentTimeInSecconds()
        if ((epgStart * 1000) > cursorPosition) {
            // If the calculated half hours number is <=0 then the first shown timestamp will be out of the visible epg
            // in the screen and it will be odd, in order to avoid this we should put one half hour.
            var halfHours = (firstShownTimestamp - (epgStart * 1000)) / 30 / 60 / 1000
            if (halfHours <= 0) {
                halfHours = 1
            }
            if ((epgStart * 1000) > (currentFocusTimestamp - 1800000L)) {
                halfHours = 0
            }

            // Fast forward at least 2 half hours or none
            if (isLongScroll && halfHours < 2) {
                halfHours = 0
            }
            return halfHours * 1800000L
        }
        return scroll
    }

    /**
     * Limits a right scroll when the last real programme ends before the new left edge. Example:
     * left edge 12:00, last real start 15:00, so (15:00 - 13:30) / 30 min = 3 and the scroll is
     * 1.5 h. The division truncates, and the result can be zero or negative, which
     * scrollGridRight ignores.
     */
    private fun validateScrollRight(scroll: Long): Long {
        val cursorPosition = firstShownTimestamp + scroll
        val currentRow = epgGridInfoList[currentChannelIndex].epgItem
        // Generated fillers are skipped so the limit comes from the last real programme; with
        // none, now stands in for both its start and stop.
        val epg = currentRow.lastOrNull { !it.isGenerated }
        val epgStop = epg?.stop ?: ServerTimeHelper.getCurrentTimeInSecconds()
        val epgStart = epg?.start ?: ServerTimeHelper.getCurrentTimeInSecconds()
        if ((epgStop * 1000) < cursorPosition) {
            // Whole half hours from 1.5 hours after the first shown time up to the start of the last real epg
            val halfHours = (epgStart * 1000 -
                    (firstShownTimestamp + 5400000))
                .div(30).div(60).div(1000)

            return halfHours * 1800000L
        }

        return scroll
    }

    /**
     * Appends rather than replaces, and the adapter keeps this same list, so later additions to
     * channelsDataList change what the column shows.
     */
    private fun initChannelsAdapter(
        channelsRecyclerView: RecyclerView,
        channelsList: List<ChannelItem>
    ) {
        channelsDataList.addAll(channelsList.map {
            ChannelGridModel(it.channelNumber, it)
        })
        channelsRecyclerView.adapter = ChannelsGridAdapter(channelsDataList)
    }

    /**
     * The third parameter is the window's start index in channelsList, not the focused row; it is
     * used only after the first batch has loaded.
     */
    private fun initEpgAdapter(epgRecycler: RecyclerView, channelsList: List<ChannelItem>, currentChannelIndex: Int) {
        with(epgRecycler) {
            adapter = EpgGridAdapter(epgGridInfoList)
            getDbEpgs(adapter!!, channelsList) {
                preloadChannels(currentChannelIndex, epgRecycler)
            }
        }
    }

    /**
     * Loads up to four channels just above the given index, nearest first; index 0 gives an empty
     * list. Example: index 12 gives channels 11, 10, 9, 8, and inserting each at position 0 in
     * turn leaves them in the order 8, 9, 10, 11 above the old first row.
     */
    private fun preloadChannels(currentChannelIndex: Int, epgRecycler: RecyclerView) {
        var firstShownIndex = if (currentChannelIndex - 4 < 0) 0 else currentChannelIndex - 4
        var preloadList = channelsList
            .subList(firstShownIndex, currentChannelIndex)
            .asReversed()

        with(epgRecycler) {
            getDbEpgs(adapter!!, preloadList, true) {
                preloadList.forEach {
                    channelsDataList.add(
                        0,
                        ChannelGridModel(it.channelNumber, it)
                    )
                    requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).adapter!!.notifyItemInserted(
                        0
                    )
                }
            }
        }
    }

    /**
     * Starts one EpgGridLoadTask for these channels; loadInTheBegining marks rows that go above
     * the loaded ones, and onLoadFinished is handed to the task with the adapter.
     */
    private fun getDbEpgs(
        adapter: RecyclerView.Adapter<*>,
        channelsList: List<ChannelItem>,
        loadInTheBegining: Boolean=false,
        onLoadFinished: (() -> Unit)? = null
    ) {
        EpgGridLoadTask(this@EpgGridFragment, channelsList, loadInTheBegining, adapter, onLoadFinished)
            .execute()
    }

    /**
     * Adds an hour of generated no-programme filler before the first programme and after the last.
     * As the other calls here show, the EPG constructor takes the stop first and the start fourth,
     * so the leading filler runs from firstEpg.start minus 3600 to firstEpg.start. Both fillers
     * take the first programme's channel fields.
     */
    internal fun addGeneratedEpgs(firstEpg: EPG, epgItemsList: MutableList<EPG>, lastEpg: EPG) {
        val secondsInHour = 3600
        val oneHourEpgFirst = EPG(firstEpg.start,
            "",
            getString(R.string.no_program_string),
            firstEpg.start - secondsInHour,
            firstEpg.chan_name,
            firstEpg.chan_id,
            null,
            null
        )
        oneHourEpgFirst.isGenerated = true
        epgItemsList.add(0, oneHourEpgFirst)

        val oneHourEpgLast = EPG(lastEpg.stop + secondsInHour,
            "",
            getString(R.string.no_program_string),
            lastEpg.stop,
            firstEpg.chan_name,
            firstEpg.chan_id,
            null,
            null
        )
        oneHourEpgLast.isGenerated = true
        epgItemsList.add(oneHourEpgLast)
    }

    /**
     * Extends the ruler so it covers the given span; the parameters are in seconds and the ruler
     * entries in milliseconds. Prepending example: ruler starts 18:00, data starts 16:10, so 6600
     * / 1800 + 1 = 4 and the inclusive loop adds five entries, 17:30 back to 15:30. An empty ruler
     * is left alone.
     */
    internal fun ensureTimeRanges(firstEpgStartTime: Long, lastEpgEndtTime: Long) {
        if (timeRangeList.isEmpty()) {
            return
        }
        val firstTimeRangeInSeconds = timeRangeList.first().startTime / 1000
        val lastTimeRangeInSeconds = timeRangeList.last().startTime / 1000
        val calendar = Calendar.getInstance()

        if (firstEpgStartTime < firstTimeRangeInSeconds) {
            calendar.timeInMillis = firstTimeRangeInSeconds * 1000
            calendar.add(Calendar.MINUTE, -30)
            val halfHours = (firstTimeRangeInSeconds - firstEpgStartTime) / 1800 + 1
            for (i in 0..halfHours) {
                timeRangeList.add(0, TimeRange(calendar.timeInMillis))
                calendar.add(Calendar.MINUTE, -30)
            }
            requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).adapter!!.notifyItemRangeInserted(
                0,
                halfHours.toInt() + 1
            )
        }

        // The last entry covers 30 minutes from its start, so only data ending after that needs
        // more. Example: last entry 22:00, data ends 23:10, so 4200 / 1800 + 1 = 3 and four
        // entries, 22:30 to 24:00, are appended.
        if (lastEpgEndtTime > lastTimeRangeInSeconds + 1800) {
            calendar.timeInMillis = lastTimeRangeInSeconds * 1000
            calendar.add(Calendar.MINUTE, 30)
            val halfHours = (lastEpgEndtTime - lastTimeRangeInSeconds) / 1800 + 1
            // Captured before appending so the inserted range starts right after the old last
            // entry.
            val lastItemPosition = timeRangeList.size - 1

            for (i in 0..halfHours) {
                timeRangeList.add(TimeRange(calendar.timeInMillis))
                calendar.add(Calendar.MINUTE, 30)
            }

            requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).adapter!!.notifyItemRangeInserted(
                lastItemPosition + 1,
                halfHours.toInt() + 1
            )
        }
    }

    /**
     * Pads every non-empty row so all rows span the same time; the row lists are changed in place.
     */
    internal fun ensureEqualTimeRange(
        epgInfo: ArrayList<EpgModel>,
        firstEpgStartTime: Long, lastEpgEndtTime: Long
    ) {
        var list = epgInfo.map {model -> model.epgItem}
        list.filter { !it.isEmpty() } .forEach {
            addMissingTimeRange(it, firstEpgStartTime, lastEpgEndtTime)
        }
    }

    /**
     * Stretches a generated edge filler to the span limit, or adds a new generated filler when the
     * edge entry is a real programme; rows that already reach the limits are left alone. firstEpg
     * and lastEpg are taken before any insert, and with a single entry both refer to it.
     */
    internal fun addMissingTimeRange(
        epgs: MutableList<EPG>,
        firstEpgStartTime: Long, lastEpgEndtTime: Long
    ) {
        if (epgs.isEmpty()) return

        val firstEpg = epgs.first()
        val lastEpg = epgs.last()
        if (firstEpg.start > firstEpgStartTime) {
            if (firstEpg.isGenerated) {
                firstEpg.start = firstEpgStartTime
            } else {
                val oneHourEpgFirst = EPG(firstEpg.start,
                    "",
                    getString(R.string.no_program_string),
                    firstEpgStartTime,
                    firstEpg.chan_name,
                    firstEpg.chan_id,
                    null,
                    null
                )
                oneHourEpgFirst.isGenerated = true
                epgs.add(0, oneHourEpgFirst)
            }
        }
        if (lastEpg.stop < lastEpgEndtTime) {
            if (lastEpg.isGenerated) {
                lastEpg.stop = lastEpgEndtTime
            } else {
                val oneHourEpgLast = EPG(lastEpgEndtTime,
                    "",
                    getString(R.string.no_program_string),
                    lastEpg.stop,
                    lastEpg.chan_name,
                    lastEpg.chan_id,
                    null,
                    null
                )
                oneHourEpgLast.isGenerated = true
                epgs.add(oneHourEpgLast)
            }
        }
    }

    /**
     * Starts the ruler with five half-hour entries from the left edge, covering two and a half
     * hours; ensureTimeRanges adds more as data loads.
     */
    private fun initTimeAdapter(timeRecyclerView: RecyclerView) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = firstShownTimestamp
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        calendar.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        calendar.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        calendar.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        calendar.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        timeRecyclerView.adapter = TimeAdapter(timeRangeList)
    }

    /**
     * Rounds the focus time down to a half hour and puts the left edge one hour earlier. Example:
     * opened not from live on a programme starting 20:47 gives focus 20:30 and left edge 19:30.
     */
    private fun initTime() {
        val calendar = Calendar.getInstance()
        currentEpgStartTime?.let { currentEpgStartTime ->
            if (!isStartedFromLive) {
                currentFocusTimestamp = currentEpgStartTime.times(1000)
            }
        }
        calendar.timeInMillis = currentFocusTimestamp
        roundCalendarMinutes(calendar)
        currentFocusTimestamp = calendar.timeInMillis
        calendar.add(Calendar.HOUR_OF_DAY, -1)
        firstShownTimestamp = calendar.timeInMillis
    }

    /**
     * Only minutes are removed, using the device time zone; seconds and milliseconds stay, so
     * 20:47:15 becomes 20:30:15.
     */
    private fun roundCalendarMinutes(calendar: Calendar) {
        val minutePart = calendar.get(Calendar.MINUTE) % 30
        calendar.add(Calendar.MINUTE, -minutePart)
    }

    /**
     * Fills the detail panel: the date always, then live status and thumbnail, then either a
     * locked or paid title with the other fields cleared, or the programme's title, subtitle,
     * start and period. Locked wins over paid, and access 0 counts as paid.
     */
    private fun populateEpgInfo(epg: EPG) {
        context?.let { context ->
            val isLockedChannel =
                channelsList.firstOrNull { channelItem -> channelItem.id == epg.chan_id }?.isLocked
                    ?: false
            val channelAccess =
                channelsList.firstOrNull { channelItem -> channelItem.id == epg.chan_id }?.access
                    ?: 0
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = epg.start * 1000
            val dayOfWeek = TimeUtil.getDayOfWeek(context, epg.start * 1000)
            val startDate = TimeUtil.formatDateddMMyy(epg.start * 1000)
            val datePart = "$dayOfWeek $startDate"
            requireView().findViewById<MontserratStateTextView>(R.id.currentEpgDateTextView).text =
                datePart

            liveUpdateEpgInfo(epg, context, isLockedChannel, channelAccess)

            if (isLockedChannel) {
                requireView().findViewById<MontserratStateTextView>(R.id.epgTitleTextView).text =
                    getString(R.string.locked_channel)
                // Runs after liveUpdateEpgInfo, so the live badge it had shown is hidden again for
                // locked and paid channels.
                prepareFieldsLockedPaidChannel()
                return
            }

            // Paid channel
            if (channelAccess == 0) {
                requireView().findViewById<MontserratStateTextView>(R.id.epgTitleTextView).text =
                    getString(R.string.paid_channel)
                prepareFieldsLockedPaidChannel()
                return
            }

            val startTime = TimeUtil.formatDateHHmm(epg.start * 1000)
            requireView().findViewById<MontserratStateTextView>(R.id.currentEpgHourTextView).text =
                startTime

            requireView().findViewById<MontserratStateTextView>(R.id.epgTitleTextView).text =
                epg.title
            requireView().findViewById<MontserratStateTextView>(R.id.epgDescriptionTextView).text =
                epg.subtitle

            val endTime = TimeUtil.formatDateHHmm(epg.stop * 1000)
            val period = context.getString(R.string.duration_format).format(startTime, endTime)
            requireView().findViewById<MontserratStateTextView>(R.id.epgPeriodTextView).text =
                period
        }
    }

    private fun prepareFieldsLockedPaidChannel() {
        requireView().findViewById<MontserratStateTextView>(R.id.currentEpgHourTextView).text = ""
        requireView().findViewById<MontserratStateTextView>(R.id.epgPeriodTextView).text = ""
        requireView().findViewById<MontserratStateTextView>(R.id.epgDescriptionTextView).text = ""
        requireView().findViewById<ImageView>(R.id.epgLiveStatusImageView).visibility = View.GONE
    }

    /**
     * Sets the live badge, hidden for generated fillers, with isCurrentEpg marking the programme
     * the grid was opened on. The thumbnail is then chosen in order: locked image unless just
     * unlocked, paid image, live thumbnail at now while airing, archive thumbnail from the
     * programme start once ended, and card_next for future programmes. Glide shows no_info when a
     * load fails.
     */
    private fun liveUpdateEpgInfo(
        epg: EPG,
        context: Context,
        isLockedChannel: Boolean,
        channelAccess: Int
    ) {
        requireView().findViewById<ImageView>(R.id.epgLiveStatusImageView)
            .visibility = if (epg.isGenerated) View.GONE else View.VISIBLE
        var isCurrentEpg: Boolean =
            currentLocalChanId == epg.chan_id && currentLocalStartTime == epg.start
        requireView().findViewById<ImageView>(R.id.epgLiveStatusImageView)
            .setImageDrawable(getLiveStatusDrawable(epg, context, isCurrentEpg))

        if (isLockedChannel) {
            if (!shouldUpdateThumbnailOfLockedChannel)
                requireView().findViewById<ImageView>(R.id.tumbnailImageView)
                    .setImageDrawable(context.getDrawable(R.drawable.locked_channel))
            return
        }

        // Paid channel
        if (channelAccess == 0) {
            requireView().findViewById<ImageView>(R.id.tumbnailImageView)
                .setImageDrawable(context.getDrawable(R.drawable.paid_channel))
            return
        }

        if (epg.isCurrent) {
            var imageUrl =
                ChannelController.getThumbForLive(
                    epg.chan_id,
                    ServerTimeHelper.getCurrentTimeInSecconds()
                )
            Glide.with(context).load(
                imageUrl).apply(RequestOptions().error(R.drawable.no_info))
                .into(requireView().findViewById(R.id.tumbnailImageView))
            return
        }

        if (epg.stop * 1000 < ServerTimeHelper.getCurrentTime()) {
            val imageUrl = ChannelController.getThumbForVod(
                epg.chan_id,
                epg.start
            )
            context.let {
                Glide.with(it).load(imageUrl).apply(RequestOptions().error(R.drawable.no_info))
                    .into(requireView().findViewById<ImageView>(R.id.tumbnailImageView))
            }
            return
        }

        requireView().findViewById<ImageView>(R.id.tumbnailImageView)
            .setImageDrawable(context.getDrawable(R.drawable.card_next))
    }

    /**
     * Announces the selection, with a null channel id sent as an empty string, then refreshes the
     * detail panel.
     */
    internal fun selectEpg(epg: EPG) {
        EventBus.getDefault().post(
            EpgSelectedEvent(
                epg.chan_id.orEmpty(),
                epg.start
            )
        )
        populateEpgInfo(epg)
    }

    /**
     * Returns null when the row or index is past what is loaded, so the timer and the centre key
     * skip that case.
     */
    private fun getSelectedEpg(): EPG? {
        return if (epgGridInfoList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size &&
            currentEpgIndex < epgGridInfoList[currentChannelIndex].epgItem.size
        ) {
            epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex]
        } else {
            null
        }
    }

    /**
     * Only accepted presses update lastClickTime, which gives a steady rate while a key is held.
     * Example with a 150 ms interval: presses at 0, 100 and 160 ms act at 0 and 160.
     */
    private fun canPerformClick(restrictInterval: Long): Boolean {
        if (SystemClock.elapsedRealtime() - lastClickTime < restrictInterval) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }
}
