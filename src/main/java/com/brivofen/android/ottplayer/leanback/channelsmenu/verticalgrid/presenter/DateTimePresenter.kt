/*
 * Draws the menu's date and clock header and keeps the clock ticking while bound. Binding sizes
 * the view from the row's small flag, fills the date once, and starts a Timer whose background
 * task posts a time refresh to the main-thread handler each second. Unbinding cancels that timer.
 * The clock view is kept in a field shared by the binding and the refresh.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.leanback.widget.Presenter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.DateTimeRow
import com.brivofen.android.ottplayer.views.ModifiedTextView
import com.brivofen.android.ottplayer.views.MontserratStateTextView

import java.util.Timer
import java.util.TimerTask

class DateTimePresenter(val context: Context?): Presenter() {
    private var timeTextView: TextView? = null
    var timer: Timer? = null
    /**
     * Reads the field on each run, so ticks update whichever view was bound most recently.
     */
    private val timeUpdater: () -> Unit = { changeTime(timeTextView) }
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val inflater = parent?.context?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so size comes only from the layout params set on bind.
        return ViewHolder(inflater.inflate(R.layout.channel_list_date_time, null))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val row = item as DateTimeRow
        // A small row gets date_time_small as width plus date_time_margin as end margin; a big row
        // gets only date_time_big. Missing resources give a width or margin of zero.
        var width: Int? = if (row.isSmall){
            viewHolder?.view?.resources?.getDimensionPixelSize(R.dimen.date_time_small)

        }else{
            viewHolder?.view?.resources?.getDimensionPixelSize(R.dimen.date_time_big)
        }
        val layoutParams = FrameLayout.LayoutParams(width?:0, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (row.isSmall){
            val margin: Int? = this.context?.resources?.getDimensionPixelSize(R.dimen.date_time_margin)
            layoutParams.marginEnd = margin ?: 0
        }

        viewHolder?.view?.layoutParams = layoutParams
        timer = Timer()
        val dateTextView: ModifiedTextView? = viewHolder?.view?.rootView?.findViewById(R.id.channelsListDate)
        dateTextView?.text = FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase()

        timeTextView = viewHolder?.view?.rootView?.findViewById<MontserratStateTextView>(R.id.channelListTime)
        changeTime(timeTextView)

        // Refresh the clock every second on the main thread
        timer?.schedule(object: TimerTask() {
            override fun run() {
               // The TimerTask runs on the Timer's own thread, so the view update has to be posted
               // to the main looper.
               handler.post(timeUpdater)
            }
        }, 1000, 1000)
    }

    private fun changeTime(timeTextView: TextView?) {
        val time = ServerTimeHelper.getCurrentTime()
        timeTextView?.text = FormatterHelper.formatTime(time)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        // Cancel stops further ticks; purge drops the cancelled tasks from the timer's queue.
        timer?.cancel()
        timer?.purge()
    }
}
