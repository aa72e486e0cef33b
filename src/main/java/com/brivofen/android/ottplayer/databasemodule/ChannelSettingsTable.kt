/*
 * Declares the channel settings table, keyed by the same id column name as the channels table,
 * with visible, locked, timeshift and channel number columns that are all NOT NULL integers.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * Channel settings, set hasTimeshift
 */
class ChannelSettingsTable : BaseTable() {

    init {
        columnsMap[CHANNELS_COLUMN_ID] = "TEXT PRIMARY KEY"
        columnsMap[CHANNEL_SETTINGS_IS_VISIBLE] = "INTEGER NOT NULL"
        columnsMap[CHANNEL_SETTINGS_IS_LOCKED] = "INTEGER NOT NULL"
        columnsMap[CHANNEL_SETTINGS_HAS_TIMESHIFT] = "INTEGER NOT NULL"
        columnsMap[CHANNEL_SETTINGS_CHANNEL_NUMBER] = "INTEGER NOT NULL"
    }

    override fun getTableName(): String {
        return CHANNEL_SETTINGS_TABLE_NAME
    }
}
