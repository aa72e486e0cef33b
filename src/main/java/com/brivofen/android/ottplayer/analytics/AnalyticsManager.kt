/*
 * Records analytics events through Firebase Analytics and reports handled exceptions through
 * Crashlytics from one process-wide object. init must run with a Context before events are kept.
 * trackDebugEvent hands off to trackEvent, which copies each string extra into a Bundle and logs
 * that Bundle with the message as the event name.
 */
package com.brivofen.android.ottplayer.analytics

import android.content.Context
import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsManager {
    /**
     * Stays null until init runs, and is shared by every caller because the holder is an object.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * The default map is a new empty HashMap on each call, so an event without extras is logged
     * with an empty Bundle.
     */
    fun trackDebugEvent(message: String, extras: MutableMap<String, String> = hashMapOf()) {
        trackEvent(message, extras)
    }

    /**
     * Does not depend on init, since it never touches the Firebase reference.
     */
    fun trackHandledException(error: Throwable) {
        Crashlytics.logException(error)
    }

    private fun trackEvent(message: String, extras: MutableMap<String, String>) {
        val bundle = Bundle()
        for (extra in extras) {
            bundle.putString(extra.key, extra.value)
        }

        // With ?. any event logged before init is dropped without an error.
        firebaseAnalytics?.logEvent(message, bundle)
    }

}

/**
 * Only these string values reach an event name or key built from them, so renaming a constant
 * changes nothing that is recorded.
 */
const val SCHEDULE_PARTIAL_UPDATE = "schedule_partial_update"
const val SCHEDULE_PARTIAL_UPDATE_ALARM = "launch_partial_update_alarm"
const val ERROR_MESSAGE_KEY = "error_message"
const val ERROR_STACKTRACE_KEY = "error_stacktrace"
const val CHANNEL_POSITION_KEY = "channel_position"
const val DUPLICATED_CHANNEL_POSITION = "duplicated_channel_position"
const val STATUS_CODE_KEY = "status_code"
const val FIRST_EXPIRE_TIME_KEY = "first_expire_time"
const val CURRENT_TIME_KEY = "current_time"
const val MIDNIGHT_TODAY_TIMESTAMP_KEY = "midnight_today_timestamp"
const val MIDNIGHT_TOMORROW_TIMESTAMP_KEY = "midnight_tomorrow_timestamp"
const val UPDATE_TIME_KEY = "update_time_key"
const val LAST_UPDATE_TIME_KEY = "last_update_time"
const val COUNT_KEY = "count"
const val OFFSET_KEY = "offset"
const val CURRENT_BOX_TIMESTAMP_KEY = "current_box_timestamp"
const val UPDATE_EPGS_SERVICE = "update_epgs_service"
const val UPDATE_EPGS_REQUEST_SUCCESS_MESSAGE = "update_db_load_day_epg_success"
const val UPDATE_EPGS_REQUEST_FAIL_MESSAGE = "update_db_load_day_epg_fail"
const val DROP_EPGS_TABLE_MESSAGE = "drop_epgs_table"
const val DELETE_EXPIRED_EPGS_MESSAGE = "delete_expired_epgs"
const val DELETE_TODAY_AND_FUTURE_EPGS_MESSAGE = "delete_today_and_future_epgs"
const val EXPIRED_EPGS_MESSAGE = "update_manager_expired_epgs"
const val EXPIRED_RECOMMENDED_MESSAGE = "update_manager_expired_recommended"
const val UPDATE_RECOMMENDED_REQUEST_SUCCESS_MESSAGE = "update_db_load_recommended_success"
const val UPDATE_RECOMMENDED_REQUEST_FAIL_MESSAGE = "update_db_load_recommended_fail"
