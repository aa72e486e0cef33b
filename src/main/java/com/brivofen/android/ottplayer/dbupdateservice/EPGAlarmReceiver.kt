package com.brivofen.android.ottplayer.dbupdateservice

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.Calendar
import java.util.Random

// Broadcast receiver that (re)schedules a service call to run every day at 10:00 - 11:59
const val RESCHEDULE_ALARM = "reschedule_alarm"

class EPGAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action

        if (Intent.ACTION_BOOT_COMPLETED == action || RESCHEDULE_ALARM == action) {
            context?.let { scheduleAlarm(it) }
        }
    }

    private fun scheduleAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, UpdateEPGDbService::class.java)
        val pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Set the alarm time to run at 10 - 11:59 every day.
        val updateTime = Calendar.getInstance()
        val random = Random()

        // Only hour and minute are replaced; seconds and milliseconds stay from now, so the alarm
        // falls between 10:00 and 11:59 plus the current seconds.
        updateTime.apply {
            set(Calendar.HOUR_OF_DAY, random.nextInt(2) + 10) // number between 10 - 11
            set(Calendar.MINUTE, random.nextInt(60)) // number between 0 - 59
        }

        // Schedule for next day if the chosen time has already passed today
        val now = Calendar.getInstance()
        // E.g. at 11:30 with 10:45 chosen, the alarm moves to 10:45 tomorrow; with 11:50 chosen it
        // stays today.
        if (now.after(updateTime)) {
            updateTime.add(Calendar.DATE, 1) // Set the alarm to start tomorrow
        }

        // Sets an exact alarm
        alarmManager.setExact(AlarmManager.RTC, updateTime.timeInMillis, pending)
    }
}
