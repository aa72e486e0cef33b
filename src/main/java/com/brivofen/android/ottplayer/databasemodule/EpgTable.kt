/*
 * Declares the EPG table of programme entries, with an autoincrement id, start and stop times,
 * titles, channel references and a valid flag.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * Epg table
 */
class EpgTable : BaseTable() {

    init {
        columnsMap[EPG_COLUMN_ID] = "INTEGER PRIMARY KEY AUTOINCREMENT"
        columnsMap[EPG_COLUMN_STOP] = "INTEGER NOT NULL"
        columnsMap[EPG_COLUMN_MAJOR_CATEGORY] = "TEXT"
        columnsMap[EPG_COLUMN_TITLE] = "TEXT"
        columnsMap[EPG_COLUMN_START] = "INTEGER NOT NULL"
        columnsMap[EPG_COLUMN_CHANNEL_NAME] = "TEXT"
        columnsMap[EPG_COLUMN_CHANNEL_ID] = "TEXT"
        columnsMap[EPG_COLUMN_SUBTITLE] = "TEXT"
        columnsMap[EPG_COLUMN_VALID] = "INTEGER NOT NULL"
    }

    override fun getAdditionalCreateStatement(): String {
        // Two entries for the same channel with identical start and stop times violate this
        // constraint.
        return "UNIQUE ($EPG_COLUMN_CHANNEL_ID,$EPG_COLUMN_START,$EPG_COLUMN_STOP )"
    }

    override fun getTableName(): String {
        return EPG_TABLE_NAME
    }
}
