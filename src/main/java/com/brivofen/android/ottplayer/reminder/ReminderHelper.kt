/*
 * Stores program reminders through the database manager and announces each one to the most
 * recently registered handler shortly before its program starts. A click on a program toggles its
 * reminder. Removing one deletes the row. Adding one first looks for a reminder at the same start
 * time and may show a conflict dialog before inserting anyway. Every insert, trigger or snooze
 * runs checkForReminder, which reads the closest reminders asynchronously and posts itself again
 * on one shared Handler. Each check first clears whatever that Handler still holds.
 */
package com.brivofen.android.ottplayer.reminder

import android.content.Context
import android.os.Handler
import androidx.fragment.app.FragmentActivity

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.dialogfragments.newReminderConflictDialog
import com.brivofen.android.ottplayer.helper.ServerTimeHelper.getCurrentTimeInSecconds
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.Stack

object ReminderHelper {

    /**
     * Only the top of this stack is notified, and unregistering always removes the top entry,
     * whichever handler asks.
     */
    private val handlers = Stack<IReminderHandler>()
    /**
     * The no-argument Handler binds to the Looper of the thread that first touches this object, so
     * every delayed check runs on that thread.
     */
    private val reminderTimeHandler = Handler()

    interface SetReminderCallback {
        fun onReminderAdded(reminder: ReminderModel)
        fun onReminderConflict(reminder: ReminderModel)
    }

    /**
     * The check is rescheduled after inserting, so a reminder due sooner than the one currently
     * awaited is picked up without waiting out the old delay.
     */
    private fun insertReminderAndNotify(context: Context, reminderModel: ReminderModel, callback: SetReminderCallback?) {
        DBManager.getInstance(context).insertReminder(reminderModel)
        callback?.onReminderAdded(reminderModel)
        checkForReminder(DBManager.getInstance(context))
    }

    /**
     * A null channel id is passed as an empty string when deleting. On a conflict, the dialog's
     * confirm action retries with override set, which skips the lookup, so the inner conflict
     * callback is never reached.
     */
    fun handleReminderClick(currentEpg: EPG, activity: FragmentActivity, onReminderAdded: (() -> Unit)? = null, onReminderRemoved: (() -> Unit)? = null) {
        if (currentEpg.isHasReminder) {
            deleteReminder(
                currentEpg.chan_id ?: "",
                currentEpg.start,
                DBManager.getInstance(activity)
            )
            ToastUtil.showStyledToastMessage(activity, activity.getString(R.string.reminder_removed))
            onReminderRemoved?.invoke()
        } else {
            setReminder(currentEpg, false, activity, object: SetReminderCallback {
                override fun onReminderAdded(reminder: ReminderModel) {
                    ToastUtil.showStyledToastMessage(activity, activity.getString(R.string.reminder_added))
                    onReminderAdded?.invoke()
                }

                override fun onReminderConflict(reminder: ReminderModel) {
                    newReminderConflictDialog(reminder.title){
                        setReminder(currentEpg, true, activity, object: SetReminderCallback{
                            override fun onReminderAdded(reminder: ReminderModel) {
                                ToastUtil.showStyledToastMessage(activity, activity.getString(R.string.reminder_added))
                                onReminderAdded?.invoke()
                            }

                            override fun onReminderConflict(reminder: ReminderModel) {}
                        })
                    }.show(activity.supportFragmentManager, "CONFLICT_REMINDER_DIALOG")
                }
            })
        }
    }

    /**
     * Nothing is stored and no callback fires unless channel id, title, start and stop are all
     * non-null. startTime begins equal to epgStartTime, and only startTime is moved later by
     * snoozing.
     */
    fun setReminder(item: EPG, override: Boolean, context: Context, callback: SetReminderCallback? = null) {
        item.chan_id?.let { channelID ->
            item.title?.let { title ->
                item.start?.let { start ->
                    item.stop?.let { stop ->

                        val reminderModel = ReminderModel(
                            channelId = channelID,
                            epgStartTime = start,
                            startTime = start,
                            endTime = stop,
                            title = title
                        )

                        if (override) {
                            insertReminderAndNotify(context, reminderModel, callback)
                        } else {
                            // The lookup uses only the start time, not the channel.
                            DBManager.getInstance(context).getReminderAt(start) { reminder ->
                                if (reminder != null) {
                                    callback?.onReminderConflict(reminder)
                                } else {
                                    insertReminderAndNotify(context, reminderModel, callback)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun deleteReminder(channelId: String, epgStartTime: Long, database: IDBManager) {
        database.deleteReminder(channelId, epgStartTime)
    }

    fun triggerReminderChecks(database: IDBManager) {
        database.deleteExpiredReminders(getCurrentTimeInSecconds())
        checkForReminder(database)
    }

    // Notifies the current handler when the closest reminder is due within five minutes,
    // then schedules the next check.
    private fun checkForReminder(database: IDBManager) {
        database.getClosestReminder(getCurrentTimeInSecconds()) {
            // This check replaces any still pending, so a reminder is announced once however many
            // checks were started; a snooze the handler posts below is kept.
            reminderTimeHandler.removeCallbacksAndMessages(null)
            if (it.isEmpty()) return@getClosestReminder
            val reminderEvent: ReminderModel = it[0]
            var timestampOfNextCheck: Long? = null
            // Each time is cut to whole minutes before subtracting: a start of 1000 s and a now of
            // 820 s give 16 − 13 = 3 minutes, so the handler fires.
            val minutesToEPGStart =
                (reminderEvent.epgStartTime / 60) - (getCurrentTimeInSecconds() / 60)
            // Reminders that have already started give zero or a negative count and are still
            // announced.
            if (minutesToEPGStart <= 5) {
                // With no handler registered, the announcement is skipped.
                currentHandler?.onEpgStartSoon(reminderEvent, minutesToEPGStart)
                // Only the second-closest reminder sets the next check. With a single due
                // reminder, no check is posted, and the chain waits for another insert, trigger or
                // snooze.
                if (it.size > 1) {
                    timestampOfNextCheck = it[1].startTime
                }
            } else {
                // The next check comes five minutes before startTime: a reminder at now + 900 s
                // gives a check in 600 s.
                timestampOfNextCheck = reminderEvent.startTime - 5 * 60
            }

            timestampOfNextCheck?.let { startTime ->
                var msUntilAlarm = (startTime - getCurrentTimeInSecconds()) * 1000
                // A next time already reached gives a zero or negative delay, which is raised to
                // 50 ms.
                if (msUntilAlarm <= 50)
                    msUntilAlarm = 50
                reminderTimeHandler.postDelayed({
                    checkForReminder(database)
                }, msUntilAlarm)
            }
        }
    }

    fun snoozeReminder(reminder: ReminderModel, database: IDBManager) {
        // A program ending within five minutes of now is deleted instead of snoozed, for example
        // one with an endTime of now + 200 s.
        if (reminder.endTime <= getCurrentTimeInSecconds() + 5 * 60) {
            deleteReminder(reminder.channelId, reminder.epgStartTime, database)
            return
        }

        val postTime: Long
        // Once the reminder has started, its stored startTime is pushed five minutes ahead and the
        // check follows in 300 s. Otherwise the check waits until the original startTime.
        if (reminder.startTime <= getCurrentTimeInSecconds()) {
            database.snoozeReminder(reminder, getCurrentTimeInSecconds() + 300)
            postTime = 5 * 60
        } else {
            postTime = reminder.startTime - getCurrentTimeInSecconds()
        }
        reminderTimeHandler.postDelayed({
            checkForReminder(database)
        }, postTime * 1000)
    }

    /**
     * The newest handler takes over announcements until it is unregistered.
     */
    fun reggisterAlarmHandler(handler: IReminderHandler) {
        handlers.push(handler)
    }

    fun unRegisterLastAlarmHandler() {
        if (handlers.isEmpty()) return
        handlers.pop()
    }

    private val currentHandler: IReminderHandler?
        get() {
            return if (!handlers.isEmpty()) {
                handlers.peek()
            } else {
                null
            }
        }

    /**
     * Cancels every pending check, snoozes included; a later insert, trigger or snooze starts the
     * chain again.
     */
    fun releaseReminderTask() {
        reminderTimeHandler.removeCallbacksAndMessages(null)
    }
}
