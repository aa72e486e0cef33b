/*
 * Shows the channel list from ChannelController as a 10-column leanback grid of
 * ChannelSettingsCardView items. Subclasses choose holderType, which decides the per-card control:
 * 1 sets the channel number, 2 the visibility state, 3 the lock state. Clicks on any card go to
 * channelSettingsCardListener with the card view, and the list reference is taken once, when the
 * view is constructed.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem

import java.util.ArrayList

abstract class AbstractChannelSettingsGridView(context: Context) : VerticalGridView(context) {
    /**
     * Read once at construction; when it is null the grid has zero items.
     */
    val channelList: ArrayList<ChannelItem>? = ChannelController.getChannelsList()
    protected var baseAdapter: ChannelSettingsAdapter? = null
    /**
     * Read once, when the adapter is created in init, which runs before subclass property
     * initializers.
     */
    abstract val holderType: Int
    var channelSettingsCardListener: ChannelSettingsCardListener? = null

    init {
        setNumColumns(10)
        setItemSpacing(20)
        setVerticalSpacing(30)

        baseAdapter = ChannelSettingsAdapter()
        setAdapter(baseAdapter)
    }

    inner class ChannelSettingsAdapter() : RecyclerView.Adapter<ChannelSettingsViewHolder>() {

        var holderType: Int = this@AbstractChannelSettingsGridView.holderType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelSettingsViewHolder {
            val view = ChannelSettingsCardView(this@AbstractChannelSettingsGridView.context)
            // The listener is looked up at click time, so it can be set after construction; while
            // it is null, clicks do nothing.
            view.setOnClickListener { channelSettingsCardListener?.onClickChannelSettings(view) }
            val holder = ChannelSettingsViewHolder(view)
            holder.type = holderType
            return holder
        }

        override fun onBindViewHolder(holder: ChannelSettingsViewHolder, position: Int) {
            // The adapter position indexes channelList directly, so the list order is the grid
            // order.
            channelList?.let { holder.update(it[position]) }
        }

        override fun getItemCount(): Int {
            return channelList?.size ?: 0
        }
    }

    inner class ChannelSettingsViewHolder( view: View) : RecyclerView.ViewHolder(view) {
        private val cardView: ChannelSettingsCardView = view as ChannelSettingsCardView

         var type: Int = 0

        /**
         * Any other type, such as the default 0, sets only the logo and name; a null isVisible
         * counts as visible and a null isLocked as unlocked.
         */
        fun update(channelItem: ChannelItem) {
            when (type) {
                1 -> cardView.setChannelNumber(channelItem.channelNumber.toString())
                2 -> cardView.setChannelVisibility(channelItem.isVisible ?: true)
                3 -> cardView.setChannelLockedState(channelItem.isLocked ?: false)
            }
            cardView.setChannelLogo(channelItem.images)
            cardView.setChannelName(channelItem.name)
        }
    }

    interface ChannelSettingsCardListener {
        fun onClickChannelSettings(view: View?)
    }
}
