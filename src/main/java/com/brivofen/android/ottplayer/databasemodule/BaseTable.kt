/*
 * Builds each SQLite table's CREATE statement from columnsMap plus an optional extra clause, and
 * creates, drops and upgrades the table with it. Subclasses fill columnsMap in init and name the
 * table, and DBHelper calls onCreate and onUpgrade. An upgrade renames the old table, creates the
 * new schema, copies the shared columns and drops the old copy, all in one transaction.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/***
 * Base class for compatibility create table, update table etc.
 */
@Suppress("PropertyName", "VariableNaming")
abstract class BaseTable {


    /**
     * Maps column name to type and constraints; because it is a HashMap, its iteration order, and
     * so the table's column order, may differ from insertion order.
     */
    protected val columnsMap  = hashMapOf<String, String>()

    /**
     * Name of the table
     */
    abstract fun getTableName(): String

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(getCreateSQLStatement())
    }

    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < newVersion) {
            recreateTableWithData(db)
        }
    }

    private fun recreateTableWithData(db: SQLiteDatabase) {
        try {
            db.beginTransaction()
            // Creating first makes sure the table exists before its columns are read and it is
            // renamed.
            onCreate(db)
            val columns = getColumns(db)
            db.execSQL("alter table ${getTableName()} rename to 'temp_${getTableName()}'")
            db.execSQL(getCreateSQLStatement())
            val commonColumns = columnsMap.keys.toList()
            if (columns != null) {
                columns.retainAll(commonColumns)
                val cols = join(columns, ",")
                // Example: old columns id,name,x and a map with id,name,age give insert into
                // channels (id,name) select id,name from temp_channels.
                db.execSQL(String.format("insert into %s (%s) select %s from temp_%s", getTableName(), cols, cols,getTableName()))
            }
            db.execSQL("drop table temp_${getTableName()}")
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // On any error the table is recreated empty and the transaction still commits, so its
            // rows are lost.
            drop(db)
            onCreate(db)
            db.setTransactionSuccessful()
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    fun drop(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS ${getTableName()}")
    }

    fun getCreateSQLStatement(): String {
        val str = StringBuilder()
        str.append("CREATE TABLE IF NOT EXISTS ")
        str.append(getTableName())
        str.append(" (")
        var i = 0
        for (k in columnsMap.keys) {
            if (i++ != 0) {
                str.append(",")
            }
            str.append(k)
            str.append(" ")
            str.append(columnsMap[k])
        }
        if (getAdditionalCreateStatement().isNotEmpty()) {
            str.append(",")
            str.append(getAdditionalCreateStatement())
        }
        str.append(");")
        return str.toString()
    }

    protected open fun getAdditionalCreateStatement(): String {
        return ""
    }

    private fun join(list: List<String>, delim: String): String {
        val sb = StringBuilder()
        var i = 0
        for (s in list) {
            if (i++ != 0) {
                sb.append(delim)
            }
            sb.append(s)
        }
        return sb.toString()
    }

    private fun getColumns(db: SQLiteDatabase): MutableList<String>? {
        var res: MutableList<String>? = null
        var c: Cursor? = null
        try {
            // Only the column names of the result are used; on failure null is returned and
            // nothing is copied.
            c = db.rawQuery("select * from ${getTableName()} limit 1", null)
            res = c?.columnNames?.toMutableList()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            c?.close()
        }
        return res
    }
}
