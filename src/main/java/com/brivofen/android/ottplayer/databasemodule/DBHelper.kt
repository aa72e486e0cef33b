/*
 * Opens the app's SQLite database and forwards creation and upgrade to every table it registers,
 * so each table creates or rebuilds itself in list order.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.brivofen.android.ottplayer.databasemodule.singleton.SingletonHolder

/**
 * DBHelper, know when needs to upgrade or downgrade of table
 * Declare all tables
 */
@Suppress("UNCHECKED_CAST")
class DBHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * A new table must be added here, or it is never created or upgraded.
     */
    private val tables = mutableListOf<BaseTable>()

    init {
        tables.add(EpgTable())
        tables.add(EpgToCategoryTable())
        tables.add(ChannelsTable())
        tables.add(RecommendedEpgTable())
        tables.add(ChannelSettingsTable())
        tables.add(ConfigTable())
        tables.add(ReminderScheduleTable())
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        tables.forEach { it.onCreate(sqLiteDatabase) }
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        tables.forEach { it.onUpgrade(sqLiteDatabase, oldVersion, newVersion) }
    }

    /**
     * Overriding with an empty body keeps SQLiteOpenHelper from throwing when the stored version
     * is newer than DB_VERSION; the schema is left as it is.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // do nothing
    }

    companion object : SingletonHolder<DBHelper, Context>(::DBHelper)
}
