/*
 * Supplies the rows of the channel column: each holder is a ChannelViewHolder inflated from
 * item_grid_channel without being attached to the parent, and it then binds the number and logo
 * and tracks selection.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import android.view.LayoutInflater
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

class ChannelsGridAdapter(data: List<ChannelGridModel>) : BaseEpgGridAdapter<ChannelGridModel>(data) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<ChannelGridModel> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_channel, parent, false)
        return ChannelViewHolder(view)
    }

}
