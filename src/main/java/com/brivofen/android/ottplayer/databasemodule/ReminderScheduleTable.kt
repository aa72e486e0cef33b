/*
 * Defines the reminder_schedule table. It gives the table name, column types in columnsMap, and an
 * extra UNIQUE clause for table creation.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * Class is presentation for 'reminder_schedule' table - it keeps information about epg reminder
 */
class ReminderScheduleTable : BaseTable() {

    override fun getTableName(): String = REMINDER_SCHEDULE_TABLE_NAME

    /**
     * At most one reminder row may hold a given start time. This matches getReminderAt returning a
     * single reminder for a start time.
     */
    override fun getAdditionalCreateStatement(): String = "UNIQUE ($REMINDER_SCHEDULE_START_TIME)"

    init {
        // ReminderModel gives id a default of 0.
        columnsMap[REMINDER_SCHEDULE_COLUMN_ID] = "INTEGER PRIMARY KEY AUTOINCREMENT"
        columnsMap[REMINDER_SCHEDULE_CHANNEL_ID] = "TEXT NOT NULL"
        columnsMap[REMINDER_SCHEDULE_START_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_SCHEDULE_START_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_SCHEDULE_END_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_SCHEDULE_TITLE] = "TEXT NOT NULL"
    }
}
