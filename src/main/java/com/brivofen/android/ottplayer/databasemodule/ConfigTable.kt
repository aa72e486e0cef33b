/*
 * Declares the config table: an integer _id key plus a base URL, its last timestamp, an app id and
 * a login domain, all nullable.
 */
package com.brivofen.android.ottplayer.databasemodule

class ConfigTable : BaseTable() {

    init {
        columnsMap[CONFIG_COLUMN_ID] = "INTEGER PRIMARY KEY"
        columnsMap[CONFIG_BASE_URL] = "TEXT"
        columnsMap[CONFIG_BASE_URL_LAST_TIMSTAMP] = "INTEGER"
        columnsMap[CONFIG_HOCKEY_APP_ID] = "TEXT"
        columnsMap[CONFIG_LOGIN_DOMAIN] = "TEXT"
    }

    override fun getTableName(): String {
        return CONFIG_TABLE_NAME
    }
}
