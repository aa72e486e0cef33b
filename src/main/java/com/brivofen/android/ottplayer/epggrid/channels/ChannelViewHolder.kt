/*
 * Binds a channel's number and logo into one row of the channel column, and highlights the row
 * when an EpgSelectedEvent on the default EventBus names its channel id. The holder joins the bus
 * when it is built and leaves it when the context's lifecycle is destroyed, so the view's context
 * must be a LifecycleOwner.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.views.MontserratStateTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChannelViewHolder(val view: View) : BaseViewHolder<ChannelGridModel>(view) {

    private var channelModel: ChannelGridModel? = null

    init {
        EventBus.getDefault().register(this)
        // Leaves the bus when the screen is destroyed, so the bus keeps none of its views.
        (view.context as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) EventBus.getDefault().unregister(this)
        })
    }

    override fun onBind(model: ChannelGridModel) {
        channelModel = model
        // A null channel number shows as empty text rather than the word null.
        view.findViewById<MontserratStateTextView>(R.id.channelNumberTextView).text = model.channelNumber?.toString().orEmpty()
        ThumbnailLoadingHelper.loadCenterLogo(view.findViewById<ImageView>(R.id.channelLogoImageView), model.channel.images)
    }

    override fun onUnbind() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChannelSelected(event: EpgSelectedEvent) {
        // Events that arrive before the first bind are ignored; after that each event either shows
        // or hides the highlight, so only the matching row stays marked.
        channelModel?.let {
            val visibility = if (it.channel.id == event.channelId) VISIBLE else GONE
            view.findViewById<View>(R.id.selectedBackgroundView).visibility = visibility
        }
    }
}
