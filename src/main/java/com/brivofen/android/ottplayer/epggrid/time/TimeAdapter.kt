/*
 * Supplies the time-ruler row of the EPG grid, turning each TimeRange into a row inflated from
 * item_time_range and bound by TimeViewHolder.
 */
package com.brivofen.android.ottplayer.epggrid.time

import android.view.LayoutInflater
import android.view.ViewGroup
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

class TimeAdapter(data: List<TimeRange>) : BaseEpgGridAdapter<TimeRange>(data) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<TimeRange> {
        // Passing false keeps the row detached so the RecyclerView attaches it itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_time_range, parent, false)
        return TimeViewHolder(view)
    }

}
