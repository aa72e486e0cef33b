/*
 * Schedules the partial EPG update service with an exact RTC alarm. On boot or the schedule
 * action, the receiver reads an offset in seconds from the intent. Without an offset it reuses the
 * alarm time stored in preferences; with one, it sets the alarm at least 30 minutes ahead. The
 * chosen time is saved back so a later boot restores it, and a debug analytics event records the
 * current time, alarm time and offset.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

import java.util.Calendar

const val SCHEDULE_FREQUENT_ALARM = "schedule_frequent_alarm"
const val SECONDS_OFFSET_KEY = "time_offset_key"
private const val MINIMAL_UPDATE_INTERVAL_SECONDS = 30 * 60
private const val NEXT_FREQUENT_EPG_ALARM_TIME = "next_frequent_epg_alarm_time"

/**
 * Broadcast receiver that (re)schedules a partial EPG update, either at the stored next alarm time
 * or after the given offset (at least 30 minutes).
 */
class FrequentEpgUpdateAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action

        if (Intent.ACTION_BOOT_COMPLETED == action || SCHEDULE_FREQUENT_ALARM == action) {
            // The extra is read as a Long and truncated to Int. When the extra is absent, as on
            // boot, the default -1 selects the stored time.
            context?.let { scheduleAlarm(it, intent!!.getLongExtra(SECONDS_OFFSET_KEY, -1L).toInt()) }
        }
    }

    private fun scheduleAlarm(context: Context, offset: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, UpdateEPGDbService::class.java).apply {
            putExtra("is_partial", true)
        }
        // Request code 1 keeps this PendingIntent apart from EPGAlarmReceiver's (code 0, same service).
        val pending = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val nextUpdateTime = Calendar.getInstance()

        // Set the alarm to execute a service after a specific time
        if (offset == -1) {
            // If no time was stored, the current time is used, so the alarm fires at once. A
            // stored time that has already passed is used as is and also fires immediately.
            val nextAlarmTime = SharedPreferencesHelper.getAppPrefs()
                .getLong(NEXT_FREQUENT_EPG_ALARM_TIME, System.currentTimeMillis())
            nextUpdateTime.timeInMillis = nextAlarmTime
        } else {
            // Offsets below 1800 seconds are raised to it. For example, an offset of 600 schedules
            // 30 minutes ahead, while 3600 schedules 60 minutes ahead.
            nextUpdateTime.add(
                Calendar.SECOND,
                if (offset >= MINIMAL_UPDATE_INTERVAL_SECONDS) offset else MINIMAL_UPDATE_INTERVAL_SECONDS
            )
        }

        SharedPreferencesHelper.getAppPrefs().edit().putLong(
            NEXT_FREQUENT_EPG_ALARM_TIME,
            nextUpdateTime.timeInMillis
        ).apply()

        // Sets an exact alarm
        alarmManager.setExact(AlarmManager.RTC, nextUpdateTime.timeInMillis, pending)
        AnalyticsManager.trackDebugEvent("launch_partial_update_alarm", hashMapOf(
            "current_time" to System.currentTimeMillis().toString(),
            "update_time_key" to nextUpdateTime.timeInMillis.toString(),
            "offset" to offset.toString()
        ))
    }
}
