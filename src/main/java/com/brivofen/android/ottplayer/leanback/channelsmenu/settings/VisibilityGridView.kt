package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper

/**
 * Channel grid where OK hides a visible channel or shows a hidden one. Each change is saved to the
 * server at once.
 */
class VisibilityGridView(context: Context) : AbstractChannelSettingsGridView(context) {

    override val holderType: Int
        get() = 2

    init {

        selectedPosition = 0
        requestFocus()
        channelSettingsCardListener = object : AbstractChannelSettingsGridView.ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View?) {
                // A null flag counts as visible, as on the card.
                val channelItem = channelList?.get(selectedPosition)
                channelItem?.isVisible = !(channelItem?.isVisible ?: true)
                SettingsHelper.saveSettingsOnServer()
                adapter?.notifyItemChanged(selectedPosition)
            }
        }
    }
}
