/*
 * Base for background services that run one database update per intent on the IntentService worker
 * thread at background priority, then call rescheduleUpdate so the next run is queued.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.app.IntentService
import android.content.Intent
import android.os.Process

import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

/**
 * Service that updates the database and then reschedules the next update
 */
abstract class BaseUpdateDbService(tag: String) : IntentService(tag) {

    override fun onHandleIntent(intent: Intent?) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        val baseUrl = SharedPreferencesHelper.getAppPrefs().getString("base_url", null)

        // The update is skipped when no base URL is stored, since MHApi is initialised from it;
        // rescheduling still happens after a skip.
        if (!baseUrl.isNullOrEmpty()) {
            MHApi.init(baseUrl!!)
            updateDb(intent)
        }

        rescheduleUpdate()
    }

    protected abstract fun updateDb(intent: Intent?)

    protected abstract fun rescheduleUpdate()
}
