/*
 * Base activity that adjusts display density at creation, maps colour and menu keys to openMenu,
 * and handles reminder alarms. On resume it posts a three-hour inactivity callback and registers
 * itself as reminder handler, and every dispatched key restarts that wait. When the wait runs out,
 * a warning dialog opens and a one-second Timer countdown ticks down to a shutdown intent, unless
 * a key on the dialog stops it. The countdown state is shared between the UI thread and the timer
 * thread and is guarded by the activity's monitor. A kill-app broadcast finishes the activity
 * through finishActivity.
 */
package com.brivofen.android.ottplayer.base

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.dialogfragments.ReminderDialogFragment
import com.brivofen.android.ottplayer.reminder.IReminderHandler
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.LogUtils
import com.brivofen.android.ottplayer.utils.openMenu
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.utils.ToastUtil
import java.util.Timer
import java.util.TimerTask

abstract class BaseActivity : FragmentActivity(), IReminderHandler {

    /**
     * Non-null only while a countdown runs; a tick that finds it null treats the countdown as
     * cancelled.
     */
    private var shutDownTimer: Timer? = null
    private var shutDownTimerTask: TimerTask? = null
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity; it
     * carries the three-hour inactivity callback.
     */
    private var inactivityTimer: Handler? = Handler()
    /**
     * Ticks completed so far; cancelShutDownTimer resets it to 0.
     */
    private var countdownSecondsPassed: Int = 0
    internal var inactivityDialog: Dialog? = null
    /**
     * Stops reminder dialogs from stacking; each of the three dialog callbacks clears it.
     */
    private var hasReminderDialod = false
    private val receiver = ShutdownReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val heightPixels = metrics.heightPixels
        val density = metrics.density
        // Screens already 1080 px high at density 1.5 are left as they are. For example, 720 px
        // gets 1.0, 2160 px gets 2.2, and any other height, such as 900 px or a 1080 px screen at
        // density 2.0, gets 1.5.
        if (heightPixels != 1080 || density != 1.5f) {
            var newDensity = 1.5f
            when (heightPixels) {
                1080 -> newDensity = 1.5f
                720 -> newDensity = 1.0f
                in 1920..Int.MAX_VALUE -> newDensity = 2.2f
            }
            metrics.density = newDensity
            metrics.scaledDensity = newDensity
            resources.displayMetrics.setTo(metrics)
        }
        // Metrics are replaced before super.onCreate, so anything it creates, such as restored
        // fragments, already sees the new density.
        super.onCreate(savedInstanceState)
        registerReceiver(receiver, IntentFilter(KILL_APP_BROADCAST))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
    override fun onResume() {
        super.onResume()
        // onPause cleared earlier inactivity callbacks, so a new three-hour wait starts here.
        setInactivityTimer()
        ReminderHelper.reggisterAlarmHandler(this)

    }

    override fun onPause() {
        super.onPause()
        cancelShutDownTimer()
        ReminderHelper.unRegisterLastAlarmHandler()
    }

    /**
     * A null event returns false. Subclasses that turn off shouldUseDefaultOpenMenu get the
     * default handling. INFO, MENU and yellow all open the categories menu.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (event != null) {
            if (!shouldUseDefaultOpenMenu()) {
                return super.onKeyUp(keyCode, event)
            }
            return when (event.keyCode) {
                KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_PROG_GREEN -> {
                    openMenu(this, "open_epg_grid")
                    true
                }
                KeyEvent.KEYCODE_LANGUAGE_SWITCH -> {
                    openMenu(this, "open_subs")
                    true
                }
                KeyEvent.KEYCODE_PROG_YELLOW -> {
                    openMenu(this, "open_categories")
                    true
                }
                KeyEvent.KEYCODE_INFO -> {
                    openMenu(this, "open_categories")
                    true
                }
                KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> {
                    openMenu(this, "open_audio")
                    true
                }
                KeyEvent.KEYCODE_SEARCH -> {
                    openMenu(this, "open_search")
                    true
                }
                KeyEvent.KEYCODE_MENU -> {
                    openMenu(this, "open_categories")
                    true
                }
                KeyEvent.KEYCODE_SETTINGS -> {
                    openMenu(this, "open_settings")
                    true
                }
                KeyEvent.KEYCODE_PROG_RED -> {
                    openMenu(this, "open_main_menu")
                    true
                }
                KeyEvent.KEYCODE_PROG_BLUE -> {
                    openMenu(this, "open_channel_list")
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    super.onKeyUp(keyCode, event)
                }
                else -> {
                    super.onKeyUp(keyCode, event)
                }
            }
        } else {
            false
        }
    }

    /**
     * Every event, null included, restarts the inactivity wait. Down events of the mapped menu
     * keys are consumed here, so views never see them. Their up events pass to super and from
     * there can reach onKeyUp.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        resetInactivityTimer()
        event?.let {
            val keyCode = it.keyCode
            if (it.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_PROG_RED,
                    KeyEvent.KEYCODE_PROG_GREEN,
                    KeyEvent.KEYCODE_PROG_BLUE,
                    KeyEvent.KEYCODE_PROG_YELLOW,
                    KeyEvent.KEYCODE_MENU,
                    KeyEvent.KEYCODE_INFO,
                    KeyEvent.KEYCODE_SETTINGS,
                    KeyEvent.KEYCODE_SEARCH,
                    KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK,
                    KeyEvent.KEYCODE_LANGUAGE_SWITCH,
                    KeyEvent.KEYCODE_GUIDE -> return true
                }
            }
            return super.dispatchKeyEvent(it)
        }
        return false
    }

    /**
     * Hook called by ShutdownReceiver; by default it just finishes the activity.
     */
    protected open fun finishActivity() {
        finish()
    }

    /**
     * For the current channel no dialog is shown. With more than one minute left the reminder is
     * snoozed (5 gives a snooze), otherwise it is deleted (1 or 0 gives a delete). For any other
     * channel a dialog offers play, snooze or dismiss, and each choice clears the dialog flag.
     */
    override fun onEpgStartSoon(reminder: ReminderModel, minutesToStart: Long) {
        val currentChannel = ChannelController.currentChannel
        val dbManager = DBManager.getInstance(applicationContext)
        if (reminder.channelId == currentChannel?.id) {
            if (minutesToStart > 1) {
                ReminderHelper.snoozeReminder(reminder, dbManager)
            } else {
                ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
            }
        } else {
            ReminderDialogFragment.newInstance(reminder.title, minutesToStart).run {
                this.onPlayChannelClick = {
                    playChannel(reminder.channelId)
                    ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
                    hasReminderDialod = false
                }
                this.onSnoozeClick = {
                    ReminderHelper.snoozeReminder(reminder, dbManager)
                    hasReminderDialod = false
                }
                this.onDismissListener = {
                    ToastUtil.showStyledToastMessage(this@BaseActivity, this@BaseActivity.getString(R.string.reminder_removed))
                    ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
                    hasReminderDialod = false
                }
                // A dialog built while another is showing is dropped unshown, and its callbacks
                // never run.
                if (!hasReminderDialod) {
                    this.show(supportFragmentManager, TAG_REMINDER_DIALOG)
                    hasReminderDialod = true
                }
            }
        }
    }

    /**
     * Finishes this activity before handing the channel id to playEpg.
     */
    protected open fun playChannel(chanId: String?) {
        finish()
        playEpg(this, chanId)
    }

    //Inactivity logic

    private fun setInactivityTimer() {
        // 3 × 60 × 60 × 1000 = 10,800,000 ms, which is three hours.
        val inactivityTime = 3 * 60 * 60 * 1000L
        // Posts without removing earlier callbacks, so callers that need a single pending wait use
        // resetInactivityTimer.
        if (inactivityTimer != null) {
            inactivityTimer!!.postDelayed({
                showInactivityWarning()
            }, inactivityTime)
        }
    }

    internal fun resetInactivityTimer() {
        if (inactivityTimer != null) {
            inactivityTimer!!.removeCallbacksAndMessages(null)
        }
        setInactivityTimer()
    }

    /**
     * Each start makes a new Timer with its own thread. The first tick runs after one second.
     */
    internal fun startShutDownTimer() {
        shutDownTimer = Timer()
        shutDownTimerTask = ShutDownTimerTask()
        shutDownTimer?.schedule(shutDownTimerTask, 1000)
    }

    // Synchronized with the countdown tick on the timer thread, which reschedules only while
    // shutDownTimer is set: a cancel either comes before the tick and stops it, or after it and
    // cancels the next one.
    @Synchronized
    internal fun cancelShutDownTimer() {
        // Besides stopping the countdown, this drops pending inactivity callbacks, so the dialog
        // key listener and onResume must arm a new wait afterwards.
        countdownSecondsPassed = 0
        if (shutDownTimerTask != null) {
            shutDownTimerTask!!.cancel()
        }
        if (shutDownTimer != null) {
            // Cancelling ends the timer thread. purge then removes the cancelled tasks from its
            // queue.
            shutDownTimer!!.cancel()
        }
        if (shutDownTimer != null) {
            shutDownTimer!!.purge()
        }
        shutDownTimer = null
        if (inactivityTimer != null) {
            inactivityTimer!!.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Called from the timer thread, so the text change is moved onto the UI thread.
     */
    fun updateInactivityTime(newTime: String) {
        runOnUiThread {
            (inactivityDialog?.findViewById<TextView>(R.id.tv_inactivity_dialog_time_remaining) as TextView).text = newTime
        }
    }

    private fun showInactivityWarning() {
        runOnUiThread {
            // The handler can fire after finish, when a dialog could no longer be shown.
            if (isFinishing) {
                return@runOnUiThread
            }
            inactivityDialog = Dialog(this)
            inactivityDialog?.setContentView(R.layout.inactivity_waring_layout)
            inactivityDialog?.setTitle(R.string.inactivity_warning_title)
            val cancelBtn = inactivityDialog?.findViewById<Button>(R.id.inactivity_button_cancel)
            cancelBtn?.requestFocus()
            // Any key event on the dialog dismisses it, stops the countdown and starts a fresh
            // three-hour wait. Returning true keeps the key from reaching the activity.
            inactivityDialog?.setOnKeyListener { _, _, _ ->
                runOnUiThread {
                    inactivityDialog?.dismiss()
                    cancelShutDownTimer()
                    resetInactivityTimer()
                }
                return@setOnKeyListener true
            }
            inactivityDialog?.show()
            // The countdown starts only after the dialog is showing, so the first tick finds a
            // view to update.
            startShutDownTimer()
        }
    }

    /**
     * Subclasses return false to keep the default key-up handling instead of the menu mapping.
     */
    protected open fun shouldUseDefaultOpenMenu() : Boolean {
        return true
    }

    inner class ShutdownReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when {
                // Only the kill-app action is acted on. Other actions delivered to this receiver
                // are ignored.
                intent?.action == KILL_APP_BROADCAST -> {
                    finishActivity()
                }
            }
        }
    }

    private inner class ShutDownTimerTask : TimerTask() {
        /**
         * Takes the same monitor as cancelShutDownTimer. Ticks with counts 0 to 60 show 60 down to
         * 0, and the tick with count 61, about 62 seconds after the warning, starts the shutdown
         * intent.
         */
        override fun run(): Unit = synchronized(this@BaseActivity) {
            // Cancelled while this tick waited for the lock.
            if (shutDownTimer == null) return@synchronized
            if (countdownSecondsPassed == 61) {
                // If the start fails, for example when no activity handles the action, the error
                // is only logged. The countdown ends there, since no further tick is scheduled.
                try {
                    val intent = Intent(INTENT_SHUTDOWN)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.LOGD("exception " + e.message)
                    e.printStackTrace()
                }
            } else {
                // With countdownSecondsPassed at 10, the dialog shows 50 and the count becomes 11.
                updateInactivityTime((60 - countdownSecondsPassed).toString())
                countdownSecondsPassed++
                // The next tick runs on this same timer and its thread.
                shutDownTimerTask = ShutDownTimerTask()
                shutDownTimer?.schedule(shutDownTimerTask, 1000)
            }
        }
    }
}
