/*
 * Fetches the most watched shows from the backend and replaces the stored recommended EPGs with
 * them. It then records when that refresh happened in default shared preferences. rescheduleUpdate
 * registers a RecommendedAlarmReceiver and hands it the reschedule intent directly, and onDestroy
 * unregisters it. A failed request writes nothing to the database and only reports the error
 * message and stack trace as an analytics event.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager

import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.databasemodule.DBManager

import retrofit2.Call

class UpdateRecommendedDBService : BaseUpdateDbService(RECOMMENDED_TAG) {

    private var receiver = RecommendedAlarmReceiver()

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(receiver)
    }

    override fun rescheduleUpdate() {
        registerReceiver(receiver, IntentFilter("reschedule_recommended_alarm"))

        val intent = Intent()
        intent.action = "reschedule_recommended_alarm"
        // Handed to the receiver directly: a broadcast could arrive after onDestroy has
        // unregistered it, and the alarm would never be set.
        receiver.onReceive(this, intent)
    }

    override fun updateDb(intent: Intent?) {
        AnalyticsManager.trackDebugEvent("getMostWatchedShows")

        MHApi.getInstance().getMostWatchedShows(object : ARestService.WrapperCallback<List<EPG>> {
            override fun success(response: List<EPG>?) {
                response?.let {
                    val params = HashMap<String, String>()
                    params["count"] = it.size.toString()
                    AnalyticsManager.trackDebugEvent("update_db_load_day_epg_success", params)

                    DBManager.getInstance(baseContext)
                            .replaceRecommendedEpgs(it.mapEpgModel())

                    // Uses the device clock in milliseconds, unlike the EPG service, which stores
                    // server time.
                    PreferenceManager.getDefaultSharedPreferences(applicationContext)
                            .edit().putLong("last_recommended_update_timestamp", System.currentTimeMillis())
                            .apply()
                }
            }

            override fun failure(call: Call<*>?, t: Throwable?) {
                val params = HashMap<String, String>()
                t?.let {
                    // A throwable without a message is reported with an empty string, and a null
                    // throwable sends the event with no parameters.
                    params["error_message"] = it.message ?: ""
                    params["error_stacktrace"] = it.stackTrace.contentToString()
                }
                AnalyticsManager.trackDebugEvent("update_db_load_day_epg_fail", params)
            }

        }, false)
    }
}
