/*
 * Describes the recommended_epg table. It supplies the table name and registers each column's SQL
 * type and constraints in the inherited columnsMap, using the names from RecommendedEpgTableKt.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * Class is presentation for 'recommended_epg' table.
 */
class RecommendedEpgTable : BaseTable() {

    override fun getTableName(): String = RECOMMENDED_EPG_TABLE_NAME

    init {
        // AUTOINCREMENT generates the key, so callers do not supply _id.
        columnsMap.put(RECOMMENDED_EPG_COLUMN_ID, "INTEGER PRIMARY KEY AUTOINCREMENT")
        // Apart from the key, only stop, start and valid are NOT NULL; the text columns accept
        // null.
        columnsMap.put(RECOMMENDED_EPG_COLUMN_STOP, "INTEGER NOT NULL")
        columnsMap.put(RECOMMENDED_EPG_COLUMN_MAJOR_CATEGORY, "TEXT")
        columnsMap.put(RECOMMENDED_EPG_COLUMN_TITLE, "TEXT")
        columnsMap.put(RECOMMENDED_EPG_COLUMN_START, "INTEGER NOT NULL")
        columnsMap.put(RECOMMENDED_EPG_COLUMN_CHANNEL_NAME, "TEXT")
        columnsMap.put(RECOMMENDED_EPG_COLUMN_CHANNEL_ID, "TEXT")
        columnsMap.put(RECOMMENDED_EPG_COLUMN_SUBTITLE, "TEXT")
        columnsMap.put(RECOMMENDED_EPG_COLUMN_VALID, "INTEGER NOT NULL")
    }
}
