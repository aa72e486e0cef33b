/*
 * Binds a TimeRange to a row by writing its start time, formatted as hours and minutes, into the
 * row's start-hour text view.
 */
package com.brivofen.android.ottplayer.epggrid.time

import android.view.View
import android.widget.TextView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.utils.TimeUtil

class TimeViewHolder(val view: View) : BaseViewHolder<TimeRange>(view)  {
    override fun onBind(model: TimeRange) {
        val startHour = TimeUtil.formatDateHHmm(model.startTime)

        val startHourTextView = view.findViewById<TextView>(R.id.startHourTextView)
        startHourTextView.text = startHour
    }

    /**
     * Nothing to release, since binding only sets text on the row.
     */
    override fun onUnbind() {
        //no-op
}
}
