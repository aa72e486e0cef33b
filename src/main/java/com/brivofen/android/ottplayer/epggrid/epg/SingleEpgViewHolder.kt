/*
 * Renders one programme cell in the EPG grid. Its width scales with the programme's duration, its
 * background shows current, past or future status against server time, and its title and time text
 * shift right while the grid scrolls past the programme start. onBind builds the whole state, then
 * reapplies focus and scroll values stored from earlier events. Later main-thread bus events
 * update only the highlight, margins, background or reminder icon.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import androidx.core.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.epggrid.UpdateEpgCurrentStatusEvent
import com.brivofen.android.ottplayer.epggrid.UpdateEpgReminder
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.views.MontserratStateTextView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registers with the default EventBus when bound, so focus, scroll, tick and reminder events reach
 * it for the EPG it shows; its row takes it off the bus when it is recycled.
 */
class SingleEpgViewHolder(val view: View) : BaseViewHolder<SingleEpgModel>(view) {

    /**
     * Null or generated programmes render as an empty transparent cell, with no focus or margin
     * handling.
     */
    private var epg: EPG? = null

    /**
     * Last selection received from the bus, reapplied on each bind.
     */
    var focusedEpg: EpgSelectedEvent? = null

    /**
     * Visible grid start in milliseconds, from the last scroll event; while it is null, bind
     * leaves the margins untouched.
     */
    var startTime: Long? = null

    /**
     * Unfocused text colour, which handleFocus restores when the highlight leaves this cell.
     */
    private var textColor = R.color.epg_grid_inactive_color

    override fun onBind(model: SingleEpgModel) {
        // EventBus throws when an already registered subscriber registers again, which would
        // happen on every rebind without this check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        epg = model.epg

        val start = epg?.start ?: 0
        val stop = epg?.stop ?: 0

        // Set before the early return so that empty cells still fill their time span in the row.
        setWidth(stop, start)

        if (epg == null || epg?.isGenerated == true) {
            view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.transparent))
            view.findViewById<MontserratStateTextView>(R.id.timeTextView).text = ""
            view.findViewById<MontserratStateTextView>(R.id.titleTextView).text = ""
            view.findViewById<ImageView>(R.id.reminderImageView).visibility = View.GONE
            return
        }

        updateReminderVisibility(epg)

        val drawable = epg?.let { getSingleEpgBackground(it) } ?: R.drawable.background_single_epg_item
        view.background = ContextCompat.getDrawable(view.context, drawable)

        textColor = if (epg?.isCurrent == true) R.color.white else R.color.epg_grid_inactive_color
        view.findViewById<MontserratStateTextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(view.context, textColor))
        view.findViewById<MontserratStateTextView>(R.id.timeTextView).setTextColor(ContextCompat.getColor(view.context, textColor))

        view.findViewById<MontserratStateTextView>(R.id.titleTextView).text = epg?.title ?: ""
        // Programme times are stored in seconds, but the formatter expects milliseconds.
        val startTimeString = TimeUtil.formatDateHHmm(start * 1000)
        val endTimeString = TimeUtil.formatDateHHmm(stop * 1000)

        val time = String.format(view.context.getString(R.string.duration_format), startTimeString, endTimeString)
        view.findViewById<MontserratStateTextView>(R.id.timeTextView).text = time

        // Runs after the colours above are set, so a focused cell ends up with white text.
        handleFocus(focusedEpg)

        val epgStart = (epg?.start ?: 0) * 1000

        // The text shifts right by the part of the programme that lies left of the visible start;
        // otherwise the default margin clears any shift left from a previous bind.
        startTime?.let {
            val margin = if (it > epgStart) {
                calculateMarginStart(it, epgStart)
            } else {
                view.context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
            }
            setMargin(margin)
        }
    }

    private fun updateReminderVisibility(epg: EPG?) {
        view.findViewById<ImageView>(R.id.reminderImageView).visibility = if (epg?.isHasReminder == true) View.VISIBLE else View.GONE
    }

    /**
     * The isCurrent flag wins over the clock checks, so a programme that spans now but is not
     * flagged current gets the plain background.
     */
    private fun getSingleEpgBackground(epg: EPG): Int {
        return if (epg.isGenerated) {
            R.drawable.transparent_drawable
        } else if (epg.isCurrent) {
            R.drawable.background_single_epg_item_current
        } else if (isEpgInPast(epg)) {
            R.drawable.background_single_epg_item_past
        } else if (isEpgInFuture(epg)) {
            R.drawable.background_single_epg_item_future
        } else {
            R.drawable.background_single_epg_item
        }
    }

    private fun isEpgInFuture(epg: EPG): Boolean {
        val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()
        return epg.start > currentTime
    }

    private fun isEpgInPast(epg: EPG): Boolean {
        val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()
        return epg.start < currentTime && epg.stop < currentTime
    }

    /**
     * Pixels per minute is half_hour_width / 30, and minutes come from integer division: 1800 s
     * gives exactly half_hour_width, and 90 s counts as one minute.
     */
    private fun setWidth(end: Long, start: Long) {
        val duration = end - start
        val widthForMin = view.context.resources.getDimension(R.dimen.half_hour_width) / 30
        val width = duration / 60 * widthForMin
        view.layoutParams.width = width.toInt()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        focusedEpg = event
        handleFocus(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScroll(event: HorizontalScrollEvent) {
        startTime = event.newStartTime
        val epgStart = (epg?.start ?: 0) * 1000

        // There is no epg-start check here; calculateMarginStart clamps an earlier grid start to
        // the default margin.
        val margin = calculateMarginStart(startTime ?: 0, epgStart)
        setMargin(margin)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTick(event: UpdateEpgCurrentStatusEvent) {
        // Repeated on every tick because past and future status depend on the server clock.
        epg?.let {
            val drawable = getSingleEpgBackground(it)
            view.background = ContextCompat.getDrawable(view.context, drawable)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReminderChanged(event: UpdateEpgReminder) {
        // Programmes are matched by channel and start time, and the reminder visibility comes from
        // the event's EPG.
        if (epg != null && epg?.chan_id == event.epg.chan_id && epg?.start == event.epg.start) {
            updateReminderVisibility(event.epg)
        }
    }

    override fun onUnbind() {
    }

    private fun handleFocus(event: EpgSelectedEvent?) {
        // The highlight and white text appear only when both the channel id and the start time
        // match.
        if (epg?.chan_id == event?.channelId && epg?.start == event?.startTime) {
            view.findViewById<View>(R.id.selectedBackgroundView).visibility = View.VISIBLE
            view.findViewById<MontserratStateTextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(view.context, R.color.white))
            view.findViewById<MontserratStateTextView>(R.id.timeTextView).setTextColor(ContextCompat.getColor(view.context, R.color.white))
        } else {
            view.findViewById<View>(R.id.selectedBackgroundView).visibility = View.GONE
            view.findViewById<MontserratStateTextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(view.context, textColor))
            view.findViewById<MontserratStateTextView>(R.id.timeTextView).setTextColor(ContextCompat.getColor(view.context, textColor))
        }
    }

    /**
     * Example: a grid start 10 minutes after the programme start gives the default margin + 10 ×
     * half_hour_width / 30; a negative difference is clamped to the default.
     */
    private fun calculateMarginStart(startTimeMillis: Long, epgStartMillis: Long): Int {
        val diff = startTimeMillis - epgStartMillis
        val minDiff = diff / (1000 * 60)

        val widthToAdd = (minDiff * (view.context.resources.getDimension(R.dimen.half_hour_width) / 30)).toInt()

        val defaultMargin = view.context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
        val newMarginStart = defaultMargin + widthToAdd

        return if (newMarginStart < defaultMargin) defaultMargin else newMarginStart
    }

    private fun setMargin(marginStart: Int) {
        // Title and time share one offset, and reassigning layoutParams triggers a new layout.
        val params = view.findViewById<MontserratStateTextView>(R.id.titleTextView).layoutParams as RelativeLayout.LayoutParams
        params.marginStart = marginStart
        view.findViewById<MontserratStateTextView>(R.id.titleTextView).layoutParams = params

        val timeParams = view.findViewById<MontserratStateTextView>(R.id.timeTextView).layoutParams as RelativeLayout.LayoutParams
        timeParams.marginStart = marginStart
        view.findViewById<MontserratStateTextView>(R.id.timeTextView).layoutParams = timeParams
    }
}
