/*
 * Declares the channels table schema, keyed by a text id, with display, stream and flag columns
 * for each channel.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * Channels table
 */
class ChannelsTable : BaseTable() {

    init {
        // The id column name is shared with the channel settings table.
        columnsMap[CHANNELS_COLUMN_ID] = "TEXT PRIMARY KEY"
        columnsMap[CHANNELS_COLUMN_NAME] = "TEXT"
        columnsMap[CHANNELS_COLUMN_CATEGORY] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_TUMBLR_URL] = "TEXT"
        // Position is the only NOT NULL column besides the key, so every insert must supply it.
        columnsMap[CHANNELS_COLUMN_POSITION] = "INTEGER NOT NULL"
        columnsMap[CHANNELS_COLUMN_AGE] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_AUDIO] = "TEXT"
        columnsMap[CHANNELS_COLUMN_SUBTITLES] = "TEXT"
        columnsMap[CHANNELS_COLUMN_RESOLUTION] = "TEXT"
        columnsMap[CHANNELS_COLUMN_LOGOS] = "TEXT"
        columnsMap[CHANNELS_COLUMN_BASE_URL] = "TEXT"
        columnsMap[CHANNELS_COLUMN_ACCESS] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_VISIBILITY] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_LOCKED] = "INTEGER"
    }

    override fun getTableName(): String {
        return CHANNELS_TABLE_NAME
    }
}
