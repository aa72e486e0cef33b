package com.brivofen.android.ottplayer.dbupdateservice

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.Calendar
import java.util.Random

const val RESCHEDULE_RECOMMENDED_ALARM = "reschedule_recommended_alarm"
/**
 * Broadcast receiver that (re)schedules a service call to run in about 5 hours
 */
class RecommendedAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action

        if (Intent.ACTION_BOOT_COMPLETED == action || RESCHEDULE_RECOMMENDED_ALARM == action) {
            context?.let { scheduleAlarm(it) }
        }
    }

    private fun scheduleAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, UpdateRecommendedDBService::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so rescheduling
        // replaces the pending alarm instead of adding one.
        val pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Set the alarm time to five hours from now, at a random minute.
        val updateTime = Calendar.getInstance()
        val random = Random()

        // The minute is randomised after adding five hours, so at 14:40 the alarm falls between
        // 19:00 and 19:59, 4h20m to 5h19m away.
        updateTime.apply {
            add(Calendar.HOUR_OF_DAY, 5) // five hours from now
            set(Calendar.MINUTE, random.nextInt(60)) // number between 0 - 59
        }

        // Sets an exact alarm
        alarmManager.setExact(AlarmManager.RTC, updateTime.timeInMillis, pending)
    }
}
