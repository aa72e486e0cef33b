/*
 * Exposes a read-only content provider over the app database that answers only the whitelabel
 * launcher package. Each query first resolves the caller's uid to its packages and rejects the
 * call unless the launcher is among them. It then maps the Uri through the matcher to one of two
 * raw SQL reads and registers the cursor for change notification on that Uri. getType, insert,
 * update and delete all throw SQLiteAccessPermException. onCreate must have run before query,
 * since it sets the helper.
 */
package com.brivofen.android.ottplayer

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteAccessPermException
import android.net.Uri
import android.os.Binder
import com.brivofen.android.ottplayer.databasemodule.DBHelper

class EpgProvider :  ContentProvider() {

    /**
     * Set once in onCreate from the shared DBHelper instance and read only in query.
     */
    private lateinit var helper: DBHelper

    /**
     * Code 1 serves recommended EPG rows and code 2 the config row; any other Uri gives NO_MATCH,
     * and query then throws.
     */
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
         addURI("com.brivofen.android.ottplayer.whitelabel.EpgProvider", "/recommended_epg", 1)
         addURI("com.brivofen.android.ottplayer.whitelabel.EpgProvider", "/config", 2)
    }

    override fun onCreate(): Boolean {
        helper = DBHelper.getInstance(context.applicationContext)
        return true
    }

    override fun getType(uri: Uri): String? {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? {

        val callingPackages = getCallingPackages()
        validateCallerId(callingPackages)

        val db = helper.readableDatabase
        val code = matcher.match(uri)
        val c: Cursor? = when (code) {
            1 -> {
                // Joins each recommended entry to its channel, keeps only visible, unlocked
                // channels, and orders the rows by _id.
                db?.rawQuery("SELECT * FROM recommended_epg JOIN channels ON(chan_id = id)  WHERE ( visibility = 1 AND locked = 0) ORDER BY _id ASC", null)
            }
            2 -> {
                db?.rawQuery("SELECT * FROM config limit 1", null)
            }
            else -> {
                // Unknown Uri
                throw IllegalArgumentException("Unknown Uri: $uri")
            }
        }
        c?.setNotificationUri(context.contentResolver, uri)
        return c
    }

    override fun update(uri:Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw SQLiteAccessPermException("forbidden")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw SQLiteAccessPermException("forbidden")
    }

    private fun getCallingPackages(): Array<String>?  {
        val callingUid = Binder.getCallingUid()
        // Uid 0 is root, which gets no package list here and so is always rejected by
        // validateCallerId.
        return if (callingUid == 0){
            null
        } else{
            context.packageManager.getPackagesForUid(callingUid)
        }
    }

    private fun validateCallerId(callingPackages: Array<String>?){
        val exceptionMessage = context.getString(R.string.sqlite_access_exception_message)
        if(callingPackages == null){
            throw SQLiteAccessPermException(exceptionMessage)
        }
        else if(!callingPackages.contains("com.brivofen.android.launcher.whitelabel")) {
            throw SQLiteAccessPermException(exceptionMessage)
        }

    }
}
