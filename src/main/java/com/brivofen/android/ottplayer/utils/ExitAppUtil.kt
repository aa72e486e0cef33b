/*
 * Shuts the app down by releasing the reminder task, sending a kill_app_broadcast intent and then
 * ending the process.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.Intent
import android.os.Handler

import com.brivofen.android.ottplayer.reminder.ReminderHelper

object ExitAppUtil {
    fun exitApp(context: Context) {
        ReminderHelper.releaseReminderTask()

        val intent = Intent()
        intent.action = "kill_app_broadcast"
        context.sendBroadcast(intent)

        // The exit is posted 100 ms later rather than run at once, because sendBroadcast returns
        // before any receiver runs.
        Handler().postDelayed({
            System.exit(0)
        }, 100)
    }
}
