package com.brivofen.android.ottplayer.databasemodule.model

/**
 * Reminder db model.
 *
 * @property id id - db row id
 * @property channelId channel id.
 * @property startTime start new planned time for reminder - could be different that start time but in any case before next coming epg start time.
 * @property epgStartTime epg actual start time.
 * @property endTime epg actual end time.
 * @property title epg title or channel name for recordings.
 */
class ReminderModel(
        val id: Int = 0,
        val channelId: String,
        val startTime: Long,
        val epgStartTime: Long,
        val endTime: Long,
        val title: String)
