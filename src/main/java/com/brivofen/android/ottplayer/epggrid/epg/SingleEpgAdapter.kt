package com.brivofen.android.ottplayer.epggrid.epg

import android.view.LayoutInflater
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SingleEpgAdapter(data: List<SingleEpgModel>) : BaseEpgGridAdapter<SingleEpgModel>(data) {

    /**
     * Holds the last selection event, received through EventBus registration by EpgGridViewHolder,
     * and hands it to each holder it creates or binds.
     */
    private var focusedEpg: EpgSelectedEvent? = null

    var startTime: Long? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<SingleEpgModel> {
        val view =  LayoutInflater.from(parent.context).inflate(R.layout.item_single_epg, parent, false)
        return SingleEpgViewHolder(view).apply {
            focusedEpg = this@SingleEpgAdapter.focusedEpg
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<in SingleEpgModel>, position: Int) {
        (holder as SingleEpgViewHolder).startTime = startTime
        // A recycled holder was off the bus, so it gets the focused programme again here.
        holder.focusedEpg = focusedEpg
        // The start time and focus are set before the base bind runs, so the holder can use them
        // during binding.
        super.onBindViewHolder(holder, position)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(showEpgEvent: EpgSelectedEvent) {
        focusedEpg = showEpgEvent
    }
}
