/*
 * Declares the reminder_schedule table name and its column names as top-level constants. Java
 * reaches them through the ReminderScheduleTableKt class.
 */
@file:JvmName("ReminderScheduleTableKt")

package com.brivofen.android.ottplayer.databasemodule

/**
 * Table and columns names
 */
const val REMINDER_SCHEDULE_TABLE_NAME = "reminder_schedule"
/**
 * Each column name carries the reminder_ prefix.
 */
const val REMINDER_SCHEDULE_COLUMN_ID = "reminder_id"
const val REMINDER_SCHEDULE_CHANNEL_ID = "reminder_channelId"
const val REMINDER_SCHEDULE_START_TIME = "reminder_startTime"
const val REMINDER_SCHEDULE_EPG_START_TIME = "reminder_startTime"
const val REMINDER_SCHEDULE_END_TIME = "reminder_endTime"
const val REMINDER_SCHEDULE_TITLE = "reminder_title"
