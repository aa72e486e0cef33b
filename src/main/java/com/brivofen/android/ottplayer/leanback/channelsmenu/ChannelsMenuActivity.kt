/*
 * Hosts a channel list fragment and a per-channel EPG fragment in one container, and wires the EPG
 * fragment's reminder and badge callbacks into the channel list so both show the same state. Key
 * presses pass through dispatchKeyEvent, which handles four kinds of key. Digit keys buffer a
 * channel number that is posted as a NumberKeyEvent after a pause. The channels and settings keys
 * switch menus, and left keys slide the EPG panel back to the channel list. EventBus delivery runs
 * only between onStart and onStop, when RightKeyEvent opens a channel's EPGs and header clicks
 * open other menus. Each key release and each resume restarts an inactivity timer that finishes
 * the activity.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent

import com.google.firebase.perf.metrics.AddTrace
import com.brivofen.android.ottplayer.CloseMenuEvent
import com.brivofen.android.ottplayer.MainActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.events.NumberKeyEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.events.RightKeyEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.HeaderItemClickedEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.selectedCol
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.selectedRow
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import com.brivofen.android.ottplayer.utils.ExitAppUtil
import com.brivofen.android.ottplayer.utils.FragmentState
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.utils.openMenu

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

const val REQUEST_CODE_CHANNELS = 455

const val SLIDE_DELAY_MILIS = 500L
const val SELECTED_CHANNEL_INDEX = "selected_channel_index"

/**
 * Top level activity for Channels Menu
 */
class ChannelsMenuActivity : LeanbackActivity() {

    /**
     * Both fragments are created in onCreate and later dereferenced with !!, so every key and
     * event path assumes onCreate has run.
     */
    private var fragmentChannels: ChannelsListBrowseFragment? = null
    private var fragmentEpgChannels: ChannelListEpgFragment? = null

    /**
     * onStop clears all three handlers, so no delayed close, slide or number selection fires after
     * the activity stops.
     */
    private val closeChannelsMenuHandler = Handler()
    /**
     * Going through the overridden finish means an inactivity timeout also posts CloseMenuEvent.
     */
    private val closeChannelsMenuRunnable = Runnable { finish() }
    private val selectByNumberChannelMenuHandler = Handler()
    private val slideHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_channels_list)

        fragmentChannels = ChannelsListBrowseFragment()
        fragmentEpgChannels = ChannelListEpgFragment()
        // Reminder and badge changes made in the EPG panel are forwarded to the channel list,
        // which is not otherwise told about them.
        fragmentEpgChannels?.onReminderChangeListener = { hasReminder, epg ->
            fragmentChannels?.onReminderChanged(hasReminder, epg)
        }
        fragmentEpgChannels?.toggleBadgeDrawableListener = { isEpgReminder, channelId ->
            fragmentChannels?.toggleBadge(isEpgReminder, channelId)
        }
        // Defaults to 0 when the launching intent has no "current_epg_start" extra.
        fragmentEpgChannels?.currentPlayingEpgStartTime =
                intent.getLongExtra("current_epg_start", 0)
        // Both fragments are added to the same container in one transaction, with the channel list
        // first.
        addFragments()
    }

    private fun addFragments() {
        supportFragmentManager.beginTransaction()
                .add(R.id.channel_activity_container, fragmentChannels!!)
                .add(R.id.channel_activity_container, fragmentEpgChannels!!)
                .commit()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with registration in onStart, so events posted while stopped are not delivered
        // here.
        EventBus.getDefault().unregister(this)
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
        slideHandler.removeCallbacksAndMessages(null)
        selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // The timer is re-armed on every resume because onStop removed it.
        closeChannelsMenuHandler.postDelayed(closeChannelsMenuRunnable, MainActivity.CLOSE_CHANNELS_MENU_DELAY)
    }


    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) {
            return false
        }

        // Only releases count as activity, so holding a key down does not delay closing.
        if (event.action == KeyEvent.ACTION_UP) {
            resetInactivityCloseMenuTimer()
        }

        //Select channel by number logic
        if (DPadKeyHelper.isNumberKeyEvent(event.keyCode)){
            // A digit's down event returns false, which reports it as not handled. Its up event
            // shows the digit and consumes the key.
            return if (event.action == KeyEvent.ACTION_UP) {
                // Subtracting KEYCODE_0 turns a digit key into its digit, e.g. KEYCODE_5 gives
                // "5".
                val number: String = (event.keyCode - KeyEvent.KEYCODE_0).toString()
                ToastUtil.showRectangularDialogChangingText(number,this)
                // Each new digit cancels the pending selection, so the number is submitted 3000 ms
                // after the last digit release. For example, pressing 1 and then 2 within 3 s
                // leads to a single post.
                selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
                selectByNumberChannelMenuHandler.postDelayed({
                    // The number is read from ToastUtil.selectedChannelNumber when the delay
                    // expires, not from the digit captured above.
                    val numberKeyEvent = NumberKeyEvent(Integer.valueOf(ToastUtil.selectedChannelNumber))
                    EventBus.getDefault().post(numberKeyEvent)
                    ToastUtil.dismissDialog()
                }, 3000)
                true
            } else {
                false
            }
        }

        when(event.keyCode){
            // The channels and settings keys consume both their down and up events but act only on
            // the up event.
            KeyEvent.KEYCODE_PROG_BLUE -> //Channels Button
                return handleChannelsButtonPress(event)
            KeyEvent.KEYCODE_SETTINGS -> //Settings Button
                return handleSettingsButtonPress(event)
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT -> {
                isFirstMenuOpen = false
                // A left press while the EPG panel is open returns to the channel list. While the
                // panel is opening or closing the press is swallowed. In any other case control
                // falls through to the default dispatch.
                if (event.action == KeyEvent.ACTION_DOWN &&
                        fragmentEpgChannels!!.fragmentState == FragmentState.OPEN
                ) {
                    showChannelsMenu()
                    return true
                } else if (event.action == KeyEvent.ACTION_DOWN &&
                        (fragmentEpgChannels!!.fragmentState == FragmentState.OPENING
                                || fragmentEpgChannels!!.fragmentState == FragmentState.CLOSING)
                ) {
                    return true
                }
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back closes the whole menu only on release and only when selectedRow and
                // selectedCol are both negative. Otherwise the key goes to the default dispatch.
                if(event.action == KeyEvent.ACTION_UP
                    && selectedRow < 0
                    && selectedCol < 0) {
                    finish()
                    return true
                }
                return super.dispatchKeyEvent(event)
            }
            else -> {
                return super.dispatchKeyEvent(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleChannelsButtonPress(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            // isSettings makes the channels key return to the channel list from settings and close
            // the menu otherwise. The settings key below does the reverse.
            if (fragmentChannels?.isSettings == true) {
                openMenu(this, "open_channel_list")
            } else {
                finish()
            }
        }
        return true
    }

    private fun handleSettingsButtonPress(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            if (fragmentChannels?.isSettings == true) {
                finish()
            } else {
                openMenu(this, "open_settings")
            }
        }
        return true
    }



    /**
     * Every way the menu finishes itself tells the player that a menu has just closed.
     */
    override fun finish() {
        // The activity starts finishing before CloseMenuEvent is posted.
        super.finish()
        EventBus.getDefault().post(CloseMenuEvent())
    }

    private fun resetInactivityCloseMenuTimer() {
        // Removing all callbacks first keeps at most one close pending.
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
        closeChannelsMenuHandler.postDelayed(closeChannelsMenuRunnable, MainActivity.CLOSE_CHANNELS_MENU_DELAY)
    }

    /**
     * The menu stays open until the next key release or resume re-arms the timer.
     */
    @Subscribe
    fun stopCloseHandler(event: StopHandlerEvent){
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
    }

    @AddTrace(name = "Channel List : channel's EPGs")
    private fun showEpgChannelsMenu(channelId: String) {
        // The channel id must be set before loadData runs.
        fragmentEpgChannels!!.selectedChannelId = channelId
        fragmentEpgChannels!!.loadData()
    }

    fun hideChannelsMenu(channelId: String) {
        fragmentChannels!!.hide(channelId)
    }

    private fun showChannelsMenu() {
        // Showing the channel list and sliding the EPG panel out happen together, so the two never
        // cover each other.
        fragmentChannels!!.show()
        fragmentEpgChannels!!.slideOut()
    }

    /*
    ------------ EventBus subscription methods ------------ *
     */
    @Subscribe
    fun onRightKeyChannelMenu(event: RightKeyEvent) {
        showEpgChannelsMenu(event.channelId)
    }

    @Subscribe
    fun onHeaderItemClicked(event: HeaderItemClickedEvent) {
        val headerItemCat = event.headerItemCategory
        // Header categories other than these three are ignored here.
        when (headerItemCat) {
            CategoriesUtil.CAT_EXIT -> ExitAppUtil.exitApp(this)
            CategoriesUtil.CAT_SETTINGS -> openMenu(this, "open_settings")
            CategoriesUtil.CAT_EPG_GRID -> openMenu(this, "open_epg_grid")
        }
    }
}
