/*
 * Declares a link table pairing EPG ids with category ids as text; the composite primary key
 * allows each pair only once.
 */
package com.brivofen.android.ottplayer.databasemodule

/**
 * Maps epg entries to categories
 */
class EpgToCategoryTable : BaseTable() {

    init {
        columnsMap[COLUMN_EPG_ID] = "TEXT"
        columnsMap[COLUMN_CATEGORY_ID] = "TEXT"
    }

    override fun getAdditionalCreateStatement(): String {
        return "PRIMARY KEY ($COLUMN_EPG_ID,$COLUMN_CATEGORY_ID )"
    }

    override fun getTableName(): String {
        return EPG_TO_CAT_TABLE_NAME
    }
}
