/*
 * Stores and reads channel, EPG, reminder and config rows in SQLite through one DBManager, which
 * callers reach via the companion SingletonHolder and which wraps a DBHelper built from the
 * application context. Most public methods wrap their database work in an anonymous AsyncTask: the
 * work runs in doInBackground, and reads hand their result to a callback from onPostExecute.
 * Multi-row writes (channel batches, one-day EPG refreshes, the recommended EPG table) share one
 * transaction that is begun, marked successful and ended on the writable database. EPG reads build
 * on getEpgsSelect, which left-joins reminders so that getEpgFromCursor can set hasReminder.
 * updateConfig, the list overload of getSortedEpgsAcs and filterChannelsWithoutFutureEpgs run on
 * the caller's thread instead.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.os.Process

import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.databasemodule.singleton.SingletonHolder

import java.util.Calendar
import java.util.TimeZone

/**
 * The private constructor means instances come only from the companion factory; the Context is
 * used only to reach its application context.
 */
class DBManager private constructor(context: Context) : IDBManager {

    /**
     * Passing applicationContext means the helper keeps no reference to whatever Activity or other
     * context the caller handed in.
     */
    private val dbHelper = DBHelper.getInstance(context.applicationContext)

    /**
     * The companion inherits SingletonHolder with ::DBManager as its factory, so the companion is
     * the way to obtain an IDBManager.
     */
    companion object : SingletonHolder<IDBManager, Context>(::DBManager)

    /**
     * Upserts a batch of channels on a background thread with no completion callback;
     * CONFLICT_REPLACE makes a row that collides on a unique key of channels replace the stored
     * one.
     */
    @SuppressLint("StaticFieldLeak")
    override fun updateChannels(channels: Collection<ChannelDbModel>) {
        object : AsyncTask<Collection<ChannelDbModel>, Void, Void>() {

            override fun doInBackground(vararg params: Collection<ChannelDbModel>?): Void? {

                // params[0] is the collection given to execute(); if it is null the loop is
                // skipped and an empty transaction is committed.
                val models = params[0]
                // All inserts share one transaction, so the batch is committed once instead of
                // once per row.
                dbHelper.writableDatabase.beginTransaction()
                try {
                    models?.forEach { model ->
                        val values = ContentValues()
                        values.put("name", model.name)
                        values.put("id", model.id)
                        values.put("category", model.category)
                        // The column is named tumblUrl while the model property is tumblrUrl;
                        // getChannel and getChannelsListFromDb read the same column name back.
                        values.put("tumblUrl", model.tumblrUrl)
                        values.put("position", model.position)
                        values.put("age", model.age)
                        values.put("audio", model.audio)
                        values.put("subtitles", model.subtitles)
                        values.put("resolution", model.resolution)
                        values.put("logos", model.logos)
                        values.put("baseUrl", model.baseUrl)
                        values.put("access", model.access)
                        values.put("visibility", model.visibility)
                        // ContentValues stores these Booleans as 1 or 0, which the readers turn
                        // back into Booleans by comparing with 1.
                        values.put("locked", model.locked)

                        // insert or replace query
                        dbHelper.writableDatabase.insertWithOnConflict(
                            "channels",
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                } finally {
                    // apply transaction
                    dbHelper.writableDatabase.setTransactionSuccessful()
                    // endTransaction commits here because setTransactionSuccessful was called just
                    // before it; without that call the inserts would be rolled back.
                    dbHelper.writableDatabase.endTransaction()
                }
                return null
            }

        }.execute(channels)
    }

    /**
     * Writes a single channel with the same column mapping as updateChannels, but outside any
     * transaction and on its own background task.
     */
    @SuppressLint("StaticFieldLeak")
    override fun updateChannel(channelDbModel: ChannelDbModel) {
        object : AsyncTask<ChannelDbModel, Void, Void>() {

            override fun doInBackground(vararg params: ChannelDbModel?): Void? {

                // The !! throws if the task was executed with a null model, which fails the task
                // on the background thread.
                val model = params[0]!!

                val values = ContentValues()
                values.put("name", model.name)
                values.put("id", model.id)
                values.put("category", model.category)
                values.put("tumblUrl", model.tumblrUrl)
                values.put("position", model.position)
                values.put("age", model.age)
                values.put("audio", model.audio)
                values.put("subtitles", model.subtitles)
                values.put("resolution", model.resolution)
                values.put("logos", model.logos)
                values.put("baseUrl", model.baseUrl)
                values.put("access", model.access)
                values.put("visibility", model.visibility)
                values.put("locked", model.locked)

                // update or replace query
                dbHelper.writableDatabase.insertWithOnConflict("channels", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                return null
            }

        }.execute(channelDbModel)
    }

    /**
     * Replaces one GMT day of programmes for the given channels, then calls completion on the main
     * thread from onPostExecute. Both the delete and the inserts happen inside one transaction.
     */
    override fun updateEPGs(
        epgList: List<EpgDbModel>,
        channelIds: List<String>,
        dayOffset: Int,
        serverTime: Long,
        completion: (() -> Unit)?
    ) {
        object : AsyncTask<Void, Void, Void>() {

            override fun doInBackground(vararg p0: Void?): Void? {
                dbHelper.writableDatabase.beginTransaction()
                // Deleting before inserting matters: done the other way round, the freshly
                // inserted rows for that day would be removed.
                deleteDayEpgs(channelIds, dayOffset, serverTime)
                insertBulkEpgs(epgList)
                // apply transaction
                dbHelper.writableDatabase.setTransactionSuccessful()
                dbHelper.writableDatabase.endTransaction()

                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                completion?.invoke()
            }

        }.execute()
    }

    /**
     * Loads one channel by id and passes it to onLoadFinished on the main thread. When no row
     * matches, the callback is never called.
     */
    @SuppressLint("StaticFieldLeak")
    override fun getChannel(channelId: String, onLoadFinished: (ChannelDbModel) -> Unit) {
        // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so the id
        // is matched as a literal.
        val sql = "SELECT * FROM channels WHERE ( id = ${DatabaseUtils.sqlEscapeString(channelId)}) limit 1"
        object : AsyncTask<String, Void, ChannelDbModel?>() {

            override fun doInBackground(vararg params: String?): ChannelDbModel? {
                val sqlToExecute = params[0]
                val cursor = dbHelper.readableDatabase.rawQuery(sqlToExecute, null)
                // With zero rows the task returns null, which onPostExecute treats as "do not call
                // back".
                if (cursor.count > 0) {
                    cursor.moveToFirst()

                    // Only a stored 1 becomes true; 0 or any other integer becomes false.
                    val visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility")) == 1
                    val locked = cursor.getInt(cursor.getColumnIndexOrThrow("locked")) == 1
                    val channelDbModel = ChannelDbModel(
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        category = cursor.getLong(cursor.getColumnIndexOrThrow("category")),
                        tumblrUrl = cursor.getString(cursor.getColumnIndexOrThrow("tumblUrl")),
                        position = cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                        age = cursor.getInt(cursor.getColumnIndexOrThrow("age")),
                        audio = cursor.getString(cursor.getColumnIndexOrThrow("audio")),
                        subtitles = cursor.getString(cursor.getColumnIndexOrThrow("subtitles")),
                        resolution = cursor.getString(cursor.getColumnIndexOrThrow("resolution")),
                        logos = cursor.getString(cursor.getColumnIndexOrThrow("logos")),
                        baseUrl = cursor.getString(cursor.getColumnIndexOrThrow("baseUrl")),
                        access = cursor.getInt(cursor.getColumnIndexOrThrow("access")),
                        visibility = visibility,
                        locked = locked
                    )
                    cursor.close()
                    return channelDbModel
                }
                cursor.close()
                return null
            }

            override fun onPostExecute(result: ChannelDbModel?) {
                if (result == null) {
                    return
                }
                onLoadFinished(result)
            }

        }.execute(sql)
    }

    /**
     * Rebuilds the recommended_epg table from scratch with the given programmes, on a background
     * thread and with no callback.
     */
    @SuppressLint("StaticFieldLeak")
    override fun replaceRecommendedEpgs(epgs: List<EpgDbModel>) {
        object : AsyncTask<List<EpgDbModel>, Void, Unit>() {

            override fun doInBackground(vararg params: List<EpgDbModel>?) {
                val writableDatabase = dbHelper.writableDatabase
                writableDatabase.beginTransaction()

                // SQLite runs DROP and CREATE inside the open transaction, so the new empty table
                // and its rows are committed together.
                writableDatabase.execSQL("DROP TABLE IF EXISTS recommended_epg")
                // Recreating the table from RecommendedEpgTable's statement also brings its schema
                // in line with that statement on every call.
                writableDatabase.execSQL(RecommendedEpgTable().getCreateSQLStatement())

                params[0]?.forEach {
                    val values = ContentValues()
                    values.put("stop", it.stop)
                    values.put("major_category", it.majorCategory)
                    values.put("title", it.title)
                    values.put("start", it.start)
                    values.put("chan_name", it.channelName)
                    values.put("valid", it.valid)
                    values.put("chan_id", it.channelId)
                    values.put("subtitle", it.subtitle)

                    // A plain insert with no conflict clause; SQLiteDatabase.insert reports a
                    // failed row by returning -1 instead of throwing.
                    writableDatabase.insert("recommended_epg", null, values)
                }

                // apply transaction
                writableDatabase.setTransactionSuccessful()
                writableDatabase.endTransaction()
            }

        }.execute(epgs)
    }

    /**
     * Runs synchronously on the caller's thread. The fixed _id of 1 combined with CONFLICT_REPLACE
     * keeps at most a single config row, which each call overwrites.
     */
    override fun updateConfig(config: ConfigDbModel) {
        val values = ContentValues()
        values.put("_id", 1)
        values.put("base_url", config.baseUrl)
        values.put("base_url_last_timestamp", config.currentTimeMillis)
        values.put("loginDomain", config.loginDomain)
        values.put("hockey_app_id", config.hockeyAppId)
        dbHelper.writableDatabase.insertWithOnConflict(
            "config",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Only schedules insertReminderInternal on a background thread; callers get no signal when the
     * row is written.
     */
    override fun insertReminder(model: ReminderModel) {
        object : AsyncTask<Void, Void, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                insertReminderInternal(model)
                return null
            }
        }.execute()
    }

    /**
     * Upserts one reminder row into reminder_schedule with CONFLICT_REPLACE, so a row clashing on
     * a unique key is replaced.
     */
    private fun insertReminderInternal(reminder: ReminderModel) {
        val writableDatabase = dbHelper.writableDatabase
        val values = ContentValues()
        values.put("reminder_channelId", reminder.channelId)
        values.put("reminder_startTime", reminder.startTime)
        values.put("reminder_startTime", reminder.epgStartTime)
        values.put("reminder_endTime", reminder.endTime)
        values.put("reminder_title", reminder.title)
        writableDatabase.insertWithOnConflict("reminder_schedule", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Finds the earliest reminder whose start lies within one minute of the given time, rounded
     * down to the minute. onLoadFinished is always called, with null when nothing matches.
     */
    @SuppressLint("StaticFieldLeak")
    override fun getReminderAt(startTimeSeconds: Long, onLoadFinished: (ReminderModel?) -> Unit) {
        // Integer division drops the seconds. For example, 1000 / 60 = 16 and 16 * 60 = 960, so
        // the window becomes 900..1020 inclusive.
        val startTimeSecondsWithoutSeconds = startTimeSeconds / 60 * 60
        val margin = 60 // one minute on each side of the rounded start
        val sql =
            "SELECT * FROM reminder_schedule WHERE (reminder_startTime >= " +
                    "${startTimeSecondsWithoutSeconds - margin} AND reminder_startTime <= " +
                    "${startTimeSecondsWithoutSeconds + margin}) ORDER BY reminder_startTime ASC LIMIT 1"
        object : AsyncTask<String, Void, ReminderModel?>() {

            override fun doInBackground(vararg params: String?): ReminderModel? {
                val sqlToExecute = params[0]
                val cursor = dbHelper.readableDatabase.rawQuery(sqlToExecute, null)
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    val reminderModel = cursor.parseReminderModel()
                    cursor.close()
                    return reminderModel
                }
                cursor.close()
                return null
            }

            override fun onPostExecute(result: ReminderModel?) {
                onLoadFinished(result)
            }

        }.execute(sql)
    }

    /**
     * Returns up to two reminders starting at or after the start of the current minute, earliest
     * first. For example, currentTimeSeconds 1000 rounds to 960, so a reminder at 970 is still
     * returned.
     */
    override fun getClosestReminder(
        currentTimeSeconds: Long,
        onLoadFinished: (List<ReminderModel>) -> Unit
    ) {
        val currentTimeSecondsWithoutSeconds = currentTimeSeconds / 60 * 60
        val sql =
            "SELECT * FROM reminder_schedule WHERE (reminder_startTime >= " +
                    "$currentTimeSecondsWithoutSeconds ) ORDER BY reminder_startTime ASC LIMIT 2"
        querryReminders(onLoadFinished, sql)
    }

    /**
     * Runs any reminder SELECT on a background thread and hands every row to onLoadFinished on the
     * main thread; an empty result gives an empty list.
     */
    @SuppressLint("StaticFieldLeak")
    private fun querryReminders(
        onLoadFinished: (List<ReminderModel>) -> Unit,
        sql: String
    ) {
        object : AsyncTask<String, Void, List<ReminderModel>>() {

            override fun doInBackground(vararg params: String?): MutableList<ReminderModel> {
                val sqlToExecute = params[0]
                val cursor = dbHelper.readableDatabase.rawQuery(sqlToExecute, null)
                val reminders = mutableListOf<ReminderModel>()
                // The cursor starts before the first row, so moveToNext visits every row and does
                // nothing on an empty result.
                while (cursor.moveToNext()) {
                    reminders.add(cursor.parseReminderModel())
                }
                cursor.close()
                return reminders
            }

            override fun onPostExecute(result: List<ReminderModel>) {
                onLoadFinished(result)
            }

        }.execute(sql)
    }

    /**
     * Builds a ReminderModel from the cursor's current row; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is missing from the query.
     */
    private fun Cursor.parseReminderModel(): ReminderModel {
        return ReminderModel(
            id = getInt(getColumnIndexOrThrow("reminder_id")),
            channelId = getString(getColumnIndexOrThrow("reminder_channelId")),
            startTime = getLong(getColumnIndexOrThrow("reminder_startTime")),
            epgStartTime = getLong(getColumnIndexOrThrow("reminder_startTime")),
            endTime = getLong(getColumnIndexOrThrow("reminder_endTime")),
            title = getString(getColumnIndexOrThrow("reminder_title"))
        )
    }

    /**
     * Sets the reminder's start to the absolute time snoozeTimeSeconds, not to an offset, and
     * matches the row by reminder_id. The Int id is interpolated directly because it needs no
     * quoting.
     */
    @SuppressLint("StaticFieldLeak")
    override fun snoozeReminder(reminder: ReminderModel, snoozeTimeSeconds: Long) {
        object : AsyncTask<Void, Void, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val values = ContentValues().apply {
                    put("reminder_startTime", snoozeTimeSeconds)
                }
                dbHelper.writableDatabase.update(
                    "reminder_schedule",
                    values,
                    "reminder_id = ${reminder.id}",
                    null
                )
                return null
            }
        }.execute()
    }

    /**
     * Lists every reminder for one channel, earliest start first. In SQLite, == is the same
     * equality test as =.
     */
    @SuppressLint("StaticFieldLeak")
    override fun getRemindersByChannel(channelId: String, onLoadFinished: (List<ReminderModel>) -> Unit) {
        val sql =
            "SELECT * FROM reminder_schedule WHERE (reminder_channelId == " +
                    "${DatabaseUtils.sqlEscapeString(channelId)} ) ORDER BY reminder_startTime ASC"
        querryReminders(onLoadFinished, sql)
    }

    /**
     * Because the test is <=, a reminder whose end equals currentTimeInSeconds is removed as well.
     */
    @SuppressLint("StaticFieldLeak")
    override fun deleteExpiredReminders(currentTimeInSeconds: Long) {
        object : AsyncTask<Void, Void, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val whereClause = "reminder_endTime <= $currentTimeInSeconds"
                dbHelper.writableDatabase.delete(
                    "reminder_schedule",
                    whereClause,
                    null
                )
                return null
            }
        }.execute()
    }

    /**
     * Matches the channel together with reminder_startTime equal to epgStartTime, the same pair
     * that getEpgsSelect joins on.
     */
    @SuppressLint("StaticFieldLeak")
    override fun deleteReminder(channelId: String, epgStartTime: Long) {
        object : AsyncTask<Void, Void, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val whereClause =
                    "reminder_channelId = ${DatabaseUtils.sqlEscapeString(channelId)} AND reminder_startTime = $epgStartTime"
                dbHelper.writableDatabase.delete(
                    "reminder_schedule",
                    whereClause,
                    null
                )
                return null
            }
        }.execute()
    }

    /**
     * Deletes EPG rows whose valid time is strictly before currentTimeSeconds, on a background
     * thread.
     */
    override fun deleteExpiredEpgs(currentTimeSeconds: Long) {
        object : AsyncTask<Void, Void, Int>() {
            override fun doInBackground(vararg params: Void?): Int {
                val whereClause = "valid < $currentTimeSeconds"
                return dbHelper.writableDatabase.delete(
                    "epg",
                    whereClause,
                    null
                )
            }
        }.execute()
    }

    /**
     * Runs synchronously, with one query per channel. Every requested id gets a key, mapped to an
     * empty list when it has no programmes still valid; a repeated id simply overwrites its own
     * entry.
     */
    override fun getSortedEpgsAcs(channelIds: List<String>, currentServerTime: Long): Map<String, List<EpgDbModel>> {
        val epgListMap = HashMap<String, List<EpgDbModel>>()
        for (channelId in channelIds) {
            val epgDbModels = getEpgs(channelId, currentServerTime)
            epgListMap[channelId] = epgDbModels
        }
        return epgListMap
    }

    /**
     * Returns a channel's still-valid programmes (valid later than currentServerTime) with the
     * latest start first, through asyncGetEpg.
     */
    override fun getSortedEpgsDesc(channelId: String, currentServerTime: Long, onLoadFinished: (List<EpgDbModel>) -> Unit) {
        val sql =
            "${getEpgsSelect()} WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)} AND valid > " +
                    "$currentServerTime ) ORDER BY start DESC"
        asyncGetEpg(onLoadFinished, sql)
    }

    /**
     * A synchronous helper for the list overload of getSortedEpgsAcs: it returns still-valid
     * programmes ordered by ascending start.
     */
    private fun getEpgs(
        channelId: String,
        currentServerTime: Long
    ): List<EpgDbModel> {
        val sql =
            "${getEpgsSelect()} WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)} AND valid > " +
                    "$currentServerTime ) ORDER BY start ASC"
        return fillEpgListFromDB(sql)
    }

    /**
     * Builds a map from channel id to its current and next programme on a background thread, then
     * delivers the map on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    override fun getEpgsChannelList(
        channelIds: List<String>,
        currentTime: Long,
        onLoadFinished: (Map<String, List<EpgDbModel>>) -> Unit
    ) {
        object : AsyncTask<String, Void, Map<String, List<EpgDbModel>>>() {

            override fun doInBackground(vararg params: String?): Map<String, List<EpgDbModel>> {
                Process.setThreadPriority(2)
                val epgListMap = HashMap<String, List<EpgDbModel>>()
                for (channelId in channelIds) {
                    val epgDbModels = getEpgsChannelList(channelId, currentTime)
                    epgListMap[channelId] = epgDbModels
                }
                // AsyncTask reuses its pool threads, so the priority is set back to background
                // before the thread takes the next task.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                return epgListMap
            }

            override fun onPostExecute(epgs: Map<String, List<EpgDbModel>>) {
                onLoadFinished(epgs)
            }

        }.execute()
    }

    /**
     * A private overload told apart from the public one by its parameter types. Using stop >=
     * currentTime keeps a programme that ends exactly now: with rows 900–1000 and 1000–1100 and
     * currentTime 1000, both are returned.
     */
    private fun getEpgsChannelList(channelId: String, currentTime: Long): List<EpgDbModel> {
        val sql =
            "${getEpgsSelect()} WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)} AND  stop >= " +
                    "$currentTime ) ORDER BY start ASC LIMIT 2" // current program + one after it
        return fillEpgListFromDB(sql)
    }

    /**
     * Runs on whatever thread calls it: the background tasks here and the synchronous
     * getSortedEpgsAcs overload. The cursor is closed before the list is returned.
     */
    private fun fillEpgListFromDB(sql: String): ArrayList<EpgDbModel> {
        val cursor = dbHelper.readableDatabase.rawQuery(sql, null)
        val epgDbModels = ArrayList<EpgDbModel>()
        while (cursor.moveToNext()) {
            epgDbModels.add(getEpgFromCursor(cursor))
        }
        cursor.close()
        return epgDbModels
    }


    /**
     * Returns every stored programme of the channel, past ones included, earliest start first.
     */
    @SuppressLint("StaticFieldLeak")
    override fun getSortedEpgsAcs(channelId: String, onLoadFinished: (List<EpgDbModel>) -> Unit) {
        val sql =
            "${getEpgsSelect()} WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)}) ORDER BY start ASC"
        asyncGetEpg(onLoadFinished, sql)
    }

    /**
     * Shared background runner for EPG SELECTs built on getEpgsSelect; the callback receives an
     * empty list when nothing matches.
     */
    @SuppressLint("StaticFieldLeak")
    private fun asyncGetEpg(
        onLoadFinished: (List<EpgDbModel>) -> Unit,
        sql: String
    ) {
        object : AsyncTask<String, Void, List<EpgDbModel>>() {

            override fun doInBackground(vararg params: String?): List<EpgDbModel> {
                // raise the thread priority while reading the epgs
                Process.setThreadPriority(2)
                val sqlToExecute = params[0]
                val cursor = dbHelper.readableDatabase.rawQuery(sqlToExecute, null)
                val epgDbModels = mutableListOf<EpgDbModel>()
                while (cursor.moveToNext()) {
                    epgDbModels.add(getEpgFromCursor(cursor))
                }
                cursor.close()
                // return thread priority to background
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                return epgDbModels
            }

            override fun onPostExecute(result: List<EpgDbModel>) {
                onLoadFinished(result)
            }

        }.execute(sql)
    }

    /**
     * Runs synchronously and returns the given ids minus those whose programmes fully cover the
     * window from now to now + 10800 seconds. Channels with no rows in that window stay in the
     * result.
     */
    override fun filterChannelsWithoutFutureEpgs(
        channelIds: List<String>,
        currentTimeSeconds: Long
    ): List<String> {
        val schedule = 10800
        // The copy leaves the caller's list untouched; remove drops only the first occurrence of
        // an id.
        val activeChannels = ArrayList(channelIds)
        // For each channel, length is the total duration of the overlapping rows, minus the part
        // of the first row before now, minus the part of the last row after the window. For
        // example, with now = 1000 and rows 0–5000 and 5000–12000: 12000 − 1000 − 200 = 10800, so
        // the channel is removed. With only 0–5000 the value is 4000, and the channel is kept.
        val sql = """
                SELECT
                chan_id,
                (sum(stop) - sum(start))
                    - ((max($currentTimeSeconds, min(start)) - min(start))
                        + (max(stop) - min(($currentTimeSeconds + $schedule), max(stop))))
                AS length
                FROM epg
                WHERE stop > $currentTimeSeconds AND start < ($currentTimeSeconds + $schedule)
                GROUP BY chan_id
                """
        val cursor = dbHelper.readableDatabase.rawQuery(sql, null)
        // moveToFirst returns false on an empty result, so every id is returned unchanged.
        if (cursor.moveToFirst()) {
            do {
                val channelId = cursor.getString(cursor.getColumnIndexOrThrow("chan_id"))
                val missingSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("length"))
                if (missingSeconds == schedule) {
                    activeChannels.remove(channelId)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return activeChannels
    }

    /**
     * On a background thread, computes the earliest last-loaded stop time across channels, capped
     * at now plus 86400 seconds. A channel with no current or future rows pulls the result down to
     * currentTimeSeconds. An empty channelIds list yields the cap.
     */
    override fun getFirstTimeWithoutFutureEpgs(
        channelIds: List<String>,
        currentTimeSeconds: Long,
        completion: (Long) -> Unit
    ) {
        object : AsyncTask<Void, Void, Long>() {
            override fun doInBackground(vararg params: Void?): Long {
                var firstTime = currentTimeSeconds + 24 * 60 * 60
                for (channelId in channelIds) {
                    val sql = getClosestStopSql(channelId, currentTimeSeconds)
                    val epgs = fillEpgListFromDB(sql)
                    if (epgs.isNotEmpty() && epgs.last().stop >= firstTime) {
                        continue
                    }
                    // Reached only when the last stop is below the running value, so firstTime can
                    // only shrink. For example, with now 0, channel A's last stop at 50000 gives
                    // 50000, and a channel B with no rows then gives 0.
                    firstTime = epgs.lastOrNull()?.stop ?: currentTimeSeconds
                }
                return firstTime
            }

            override fun onPostExecute(result: Long) {
                super.onPostExecute(result)
                completion(result)
            }
        }.execute()
    }

    /**
     * At most 20 programmes are loaded per channel, so the stop of the 20th bounds how far ahead
     * each channel is examined.
     */
    private fun getClosestStopSql(
        channelId: String,
        currentTimeSeconds: Long
    ) = "SELECT * FROM epg WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)}" +
            " AND stop >= $currentTimeSeconds" +
            ") ORDER BY start ASC limit 20"

    /**
     * Must run inside the transaction opened by updateEPGs. One ContentValues is cleared and
     * reused for every row, and the row id returned by the epg insert is stored as epg_id for each
     * of that programme's categories.
     */
    private fun insertBulkEpgs(
        epgList: List<EpgDbModel>
    ) {
        val writableDatabase = dbHelper.writableDatabase
        val values = ContentValues()
        epgList.forEach {
            values.clear()
            values.put("stop", it.stop)
            values.put("major_category", it.majorCategory)
            values.put("title", it.title)
            values.put("start", it.start)
            values.put("chan_name", it.channelName)
            values.put("valid", it.valid)
            values.put("chan_id", it.channelId)
            values.put("subtitle", it.subtitle)

            val rowId = writableDatabase.insertWithOnConflict(
                "epg",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )

            // insert categoties for epg
            val epgToCategoryTableValues = ContentValues()
            // A null category list skips the link rows. The same ContentValues is reused, and each
            // put overwrites both keys before the next insert.
            it.categoties?.forEach { categorieId ->
                epgToCategoryTableValues.put("epg_id", rowId)
                epgToCategoryTableValues.put("category_id", categorieId)
                writableDatabase.insert(
                    "epgToCategory",
                    null,
                    epgToCategoryTableValues
                )
            }
        }
    }

    /**
     * Deletes programmes of the given channels whose start falls within one GMT day, selected by
     * dayOffset relative to serverTime, which is read as milliseconds.
     */
    private fun deleteDayEpgs(
        channelIds: List<String>,
        dayOffset: Int,
        serverTime: Long
    ) {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = serverTime
            // The zone is set before the fields are changed, so the truncation below lands on GMT
            // midnight. For example, serverTime 1,000,000,000 ms with dayOffset 1 gives timeFrom
            // 1,036,800 and timeTo 1,123,200 seconds.
            timeZone = TimeZone.getTimeZone("GMT")
            add(Calendar.DAY_OF_MONTH, dayOffset)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val timeFrom = calendar.timeInMillis / 1000 // millis to seconds
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val timeTo = calendar.timeInMillis / 1000 // millis to seconds

        // Each id is quoted by sqlEscapeString. An empty channelIds list produces IN (), which
        // SQLite accepts and which matches no rows.
        val sql = "start >= $timeFrom AND start < $timeTo AND chan_id IN (${channelIds.joinToString { DatabaseUtils.sqlEscapeString(it) }})"
        dbHelper.writableDatabase.delete(
            "epg",
            sql,
            null
        )
    }

    /**
     * Maps the current row to an EpgDbModel with an empty category list. hasReminder is set only
     * when the query includes a reminder_id column.
     */
    private fun getEpgFromCursor(cursor: Cursor): EpgDbModel {
        val epgDbModel = EpgDbModel(
            stop = cursor.getLong(cursor.getColumnIndexOrThrow("stop")),
            majorCategory = cursor.getString(cursor.getColumnIndexOrThrow("major_category")),
            title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
            start = cursor.getLong(cursor.getColumnIndexOrThrow("start")),
            channelName = cursor.getString(cursor.getColumnIndexOrThrow("chan_name")),
            channelId = cursor.getString(cursor.getColumnIndexOrThrow("chan_id")),
            subtitle = cursor.getString(cursor.getColumnIndexOrThrow("subtitle")),
            valid = cursor.getLong(cursor.getColumnIndexOrThrow("valid")),
            categoties = mutableListOf()
        )
        val checkForReminder = cursor.getColumnIndex("reminder_id")
        // getColumnIndex returns -1 for queries without the reminder join, such as
        // getClosestStopSql. In that case hasReminder keeps the model's default.
        if (checkForReminder != -1) {
            // With the LEFT JOIN, a programme that has no matching reminder has a NULL
            // reminder_id, so hasReminder becomes false.
            epgDbModel.hasReminder = !cursor.isNull(checkForReminder)
        }
        return epgDbModel
    }

    /**
     * A reminder is attached only when its reminder_startTime equals the programme's start
     * exactly, so a reminder moved by snoozeReminder no longer matches its programme.
     */
    private fun getEpgsSelect(): String {
        return "SELECT * FROM epg" +
                " LEFT JOIN reminder_schedule" +
                " ON (chan_id = reminder_channelId" +
                " AND start = reminder_startTime)"
    }

    /**
     * Maps every row of a channel query in the same way getChannel maps a single row; the cursor
     * is closed after the loop.
     */
    private fun getChannelsListFromDb(query: String): ArrayList<ChannelDbModel> {
        val cursor = dbHelper.readableDatabase.rawQuery(query, null)
        val channels = ArrayList<ChannelDbModel>()
        while (cursor.moveToNext()) {
            val visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility")) == 1
            val locked = cursor.getInt(cursor.getColumnIndexOrThrow("locked")) == 1
            channels.add(
                ChannelDbModel(
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    category = cursor.getLong(cursor.getColumnIndexOrThrow("category")),
                    tumblrUrl = cursor.getString(cursor.getColumnIndexOrThrow("tumblUrl")),
                    position = cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                    age = cursor.getInt(cursor.getColumnIndexOrThrow("age")),
                    audio = cursor.getString(cursor.getColumnIndexOrThrow("audio")),
                    subtitles = cursor.getString(cursor.getColumnIndexOrThrow("subtitles")),
                    resolution = cursor.getString(cursor.getColumnIndexOrThrow("resolution")),
                    logos = cursor.getString(cursor.getColumnIndexOrThrow("logos")),
                    baseUrl = cursor.getString(cursor.getColumnIndexOrThrow("baseUrl")),
                    access = cursor.getInt(cursor.getColumnIndexOrThrow("access")),
                    visibility = visibility,
                    locked = locked
                )
            )
        }
        cursor.close()
        return channels
    }

}
