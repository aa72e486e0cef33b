package com.brivofen.android.ottplayer.dbupdateservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

const val PARTIAL_UPDATE_REQUEST_PROGRESS = 33
const val FULL_UPDATE_REQUEST_PROGRESS = 5
const val LAST_EPG_UPDATE_TIMESTAMP = "last_epg_update_timestamp"
const val LAST_RECOMMENDED_UPDATE_TIMESTAMP = "last_recommended_update_timestamp"
/**
 * 21,600,000 and 172,800,000 ms; both fit in Int.
 */
private const val SIX_HOURS_MILLIS = 6 * 60 * 60 * 1000
private const val TWO_DAYS_MILLIS = 48 * 60 * 60 * 1000
/**
 * Manager to handle db update, based on the existence of old EPGs
 */
object UpdateDbManager {

    /**
     * Check if the current stored EPGs data has passed the threshold of two days
     */
    fun shouldReloadDb(context: Context): Boolean {
        // Check if any epg is expired, e.g. - older than two days
        val lastUpdateDate = PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(LAST_EPG_UPDATE_TIMESTAMP, 0)
        // Compared against server time; with no stored timestamp the default 0 makes the data
        // count as expired, so a first run reloads everything.
        val currentDate = ServerTimeHelper.getCurrentTime()
        val expiredEpg = currentDate - lastUpdateDate >= TWO_DAYS_MILLIS

        if (expiredEpg) {
            return true
        }

        return false
    }

    fun updateEPGs(context: Context): Boolean {
        // Check if any epg is expired, e.g. - older than two days
        val lastUpdateDate = PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(LAST_EPG_UPDATE_TIMESTAMP, 0)
        val currentDate = ServerTimeHelper.getCurrentTime()
        // shouldReloadDb reads the same timestamp again; the values above are kept for the
        // analytics event.
        val shouldReloadAllEpgData = shouldReloadDb(context)

        // The context must be an Activity for this cast. A destroyed activity starts no service,
        // yet the method still returns true.
        if (!(context as Activity).isDestroyed) {
            // Expired epg data, reload all epg data
            if (shouldReloadAllEpgData) {
                AnalyticsManager.trackDebugEvent("update_manager_expired_epgs", hashMapOf(
                    "current_time" to currentDate.toString(),
                    "last_update_time" to lastUpdateDate.toString()
                ))
                val intent = Intent(context, UpdateEPGDbService::class.java).apply {
                    putExtra("should_load_old_epg", true)
                }

                context.startService(intent)
            } else {
                // Fresh data gets only a partial update without reloading old EPGs.
                val intent = Intent(context, UpdateEPGDbService::class.java).apply {
                    putExtra("should_load_old_epg", false)
                    putExtra("is_partial", true)
                }

                context.startService(intent)
            }
        }

        return true
    }

    fun updateRecommended(context: Context) {
        // Check if recommended channels data is expired -> older than 6 hours
        val lastUpdateDate = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(
                    LAST_RECOMMENDED_UPDATE_TIMESTAMP,
                    0
                )
        // Device clock here, unlike the server time used for EPG expiry; the default 0 means a
        // first call starts the service.
        val currentDate = System.currentTimeMillis()

        if (currentDate - lastUpdateDate >=
            SIX_HOURS_MILLIS
        ) {
            AnalyticsManager.trackDebugEvent("update_manager_expired_recommended", hashMapOf(
                "current_time" to currentDate.toString(),
                "last_update_time" to lastUpdateDate.toString()
            ))

            context.startService(Intent(context, UpdateRecommendedDBService::class.java))
        }
    }
}
