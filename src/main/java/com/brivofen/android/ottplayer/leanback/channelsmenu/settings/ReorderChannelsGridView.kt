/*
 * Grid of channel cards for changing channel order. The first click on a card enters reorder mode
 * and marks it. D-pad moves then arrive through focusSearch and number entry through
 * onNumberEvent, and both reach swapItems. swapItems moves the card in channelList, renumbers
 * channelNumber on the affected items and notifies the adapter. A second click leaves reorder
 * mode, clears the undo markers, calls checkIfCurrentChannelIsChanged and saves settings on the
 * server. While the markers are set, restoreChannelOrderIfNotSaved can move the card back.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem
import java.util.Collections

class ReorderChannelsGridView(context: Context) : AbstractChannelSettingsGridView(context) {


    override val holderType: Int
        get() = 1

    /**
     * Channel playing when the grid was built; later compared by id with the controller's current
     * channel.
     */
    var currentPlayedChannel: ChannelItem? = null
    var isReorderMode = false
    /**
     * -1 outside reorder mode; otherwise the index of the card being moved.
     */
    var selectedItemPosition = -1


    /**
     * One-based channel number from onNumberEvent; -1 means none is pending.
     */
    var channelNumber = -1

    /**
     * First source index of the current reorder session and its latest target, both -1 when there
     * is nothing to undo.
     */
    var lastFromPosition = -1
    var lastToPosition = -1

    init {
        currentPlayedChannel = ChannelController.getCurrentChannel()
        channelSettingsCardListener = object : AbstractChannelSettingsGridView.ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View?) {
                if (!isReorderMode) {
                    view?.isSelected = true
                    isReorderMode = true
                    selectedItemPosition = selectedPosition
                } else {
                    view?.isSelected = false
                    isReorderMode = false
                    selectedItemPosition = -1

                    lastFromPosition = -1
                    lastToPosition = -1

                    checkIfCurrentChannelIsChanged()
                    SettingsHelper.saveSettingsOnServer()
                }
            }
        }

        selectedPosition = 0
        requestFocus()
    }

    private fun checkIfCurrentChannelIsChanged() {
        if (currentPlayedChannel?.id != ChannelController.getCurrentChannel()?.id) {
            // channelNumber is one-based, so channel 5 maps to index 4; a null channel number
            // gives -1.
            val selectCurrentChannel = (currentPlayedChannel?.channelNumber ?: 0) - 1
            ChannelController.setCurrentSelectedChannelIndex(selectCurrentChannel)
        }
    }

    private fun swapItems(fromPosition: Int, toPosition: Int) {
        if (isReorderMode) {

            // Only the first move of a session sets the origin, so after moves 3→4→5
            // lastFromPosition stays 3 and lastToPosition is 5.
            if (lastFromPosition == -1) {
                lastFromPosition = fromPosition
            }
            lastToPosition = toPosition

            val channelList = this.channelList
            if (channelList != null) {
                // Jumps of more than one slot renumber the whole range and then call
                // ChannelController.sortChannelList; neighbouring moves swap in place and renumber
                // the two items.
                if (Math.abs(fromPosition - toPosition) > 1) {
                    changeChannelItemsNumberUpDown(channelList, fromPosition, toPosition)
                    ChannelController.sortChannelList()
                    adapter?.notifyItemMoved(fromPosition, toPosition)
                } else {
                    Collections.swap(channelList, fromPosition, toPosition)
                    adapter?.notifyItemMoved(fromPosition, toPosition)
                    changeChannelItemsNumber(channelList, fromPosition, toPosition)
                }
                selectedItemPosition = toPosition
            }
        }
    }

    private fun changeChannelItemsNumberUpDown(channelList: ArrayList<ChannelItem>, fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            // From 2 to 5: indexes 3, 4 and 5 get numbers 3, 4 and 5, and the moved item at index
            // 2 then gets number 6.
            for (i in fromPosition + 1..toPosition) {
                channelList[i].channelNumber = i
                adapter?.notifyItemChanged(i)
            }
        } else if (fromPosition >= toPosition) {
            // From 5 to 2: indexes 5, 4, 3 and 2 get 7, 6, 5 and 4, then index 5 is overwritten
            // with 3 below.
            for (i in fromPosition downTo toPosition) {
                channelList[i].channelNumber = i + 2
                adapter?.notifyItemChanged(i)
            }
        }
        channelList[fromPosition].channelNumber = toPosition + 1
        adapter?.notifyItemChanged(fromPosition)
    }

    private fun changeChannelItemsNumber(channelList: ArrayList<ChannelItem>, fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            // After the swap each touched index gets its one-based position, e.g. indexes 3 and 4
            // get 4 and 5.
            for (i in fromPosition..toPosition) {
                channelList[i].channelNumber = i + 1
                adapter?.notifyItemChanged(i)
            }
        } else if (fromPosition >= toPosition) {
            for (i in fromPosition downTo toPosition) {
                channelList[i].channelNumber = i + 1
                adapter?.notifyItemChanged(i)
            }
        }
    }


    /**
     * Moves the card at selectedPosition to the slot of the typed channel number; swapItems does
     * nothing outside reorder mode.
     */
    fun onNumberEvent(selectedChannelNumber: Int) {
        channelNumber = selectedChannelNumber
        replaceItemsDirectly()
    }

    private fun replaceItemsDirectly() {
        val from = selectedPosition
        var to = 0
        if (channelNumber != -1) {
            // Channel 12 maps to index 11; with no pending number, to stays 0 and the first slot
            // is the target.
            to = channelNumber - 1
            channelNumber = -1
        }

        // Numbers outside the list are ignored.
        if (to >= 0 && to < (channelList?.size ?: 0)) {
            swapItems(from, to)
            scrollToPosition(to)
        }
    }

    // In reorder mode the D-pad moves the focused channel instead of the focus (10 cards per row).
    override fun focusSearch(focused: View, direction: Int): View {

        if (!isReorderMode) {
            return super.focusSearch(focused, direction)
        }

        // Each row holds 10 cards, so up and down move by 10; from index 14, down targets 24.
        var from = getChildAdapterPosition(focused)
        var to = from
        if (direction == View.FOCUS_LEFT) {
            to = from - 1
        } else if (direction == View.FOCUS_UP) {
            to = from - 10
        } else if (direction == View.FOCUS_RIGHT) {
            to = from + 1
        } else if (direction == View.FOCUS_DOWN) {
            to = from + 10
        }

        if (to >= 0 && to < (channelList?.size ?: 0)) {
            swapItems(from, to)
            // Returning the focused view keeps focus on the moving card; targets outside the list
            // fall through to normal focus search.
            return focused
        }

        return super.focusSearch(focused, direction)
    }

    /**
     * Moves the card from the latest target back to the first source in one step, then redraws all
     * items and clears the markers; the move happens only in reorder mode because swapItems checks
     * isReorderMode.
     */
    fun restoreChannelOrderIfNotSaved() {
        if (lastFromPosition != -1 && lastToPosition != -1) {
            swapItems(lastToPosition, lastFromPosition)
            scrollToPosition(lastFromPosition)
            adapter?.notifyDataSetChanged()

            lastFromPosition = -1
            lastToPosition = -1
        }
    }
}
