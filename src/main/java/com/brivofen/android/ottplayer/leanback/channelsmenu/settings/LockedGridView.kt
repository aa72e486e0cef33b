/*
 * Grid of channel cards where clicking the selected card toggles that channel's locked flag. The
 * click listener installed in init reads the channel at selectedPosition. Unlocking a locked
 * channel first shows a password dialog and toggles only when the check passes; locking happens at
 * once. Both paths end in updateLockedState, which flips the flag, saves settings on the server
 * and redraws that card.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import androidx.fragment.app.FragmentActivity
import android.view.View
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.model.ChannelItem

class LockedGridView(context: Context) : AbstractChannelSettingsGridView(context) {

    override val holderType: Int
        get() = 3

    init {

        selectedPosition = 0
        requestFocus()
        channelSettingsCardListener = object : AbstractChannelSettingsGridView.ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View?) {
                // The channel and its old state are captured here, so the dialog callback later
                // toggles this same channel.
                val currentSelectedPosition = selectedPosition
                val channelItem = channelList?.get(currentSelectedPosition)
                val currentLockedState = channelItem?.isLocked ?: false
                if (currentLockedState) {  // If is locked, require password.
                    val passwordDialogFragment = ChannelPasswordDialogFragment.newInstance(channelItem)
                    // The dialog can't be dismissed with Back; it closes only through the password
                    // check.
                    passwordDialogFragment.isCancelable = false
                    passwordDialogFragment.setOnPasswordCheckListener(object : ChannelPasswordDialogFragment.OnPasswordCheckedListener {
                        override fun onPasswordCheck(result: Boolean) {
                            if (result) {
                                updateLockedState(channelItem, currentLockedState)
                            }
                        }
                    })

                    passwordDialogFragment.show(((context as FragmentActivity).supportFragmentManager), "")
                } else {  // If not locked, change locked state directly.
                    updateLockedState(channelItem, currentLockedState)
                }
            }
        }
    }

    internal fun updateLockedState(channelItem: ChannelItem?, currentLockedState: Boolean) {
        // Negates the state read at click time, so a channel read as locked becomes unlocked.
        channelItem?.isLocked = !currentLockedState
        SettingsHelper.saveSettingsOnServer()
        adapter?.notifyItemChanged(selectedPosition)
    }

}
