/*
 * Refreshes the local EPG database from the backend in one service run. It loads the channel map
 * once, splits the channel ids into chunks of 20, and requests each chunk for every day offset
 * from 0 to 2. It also requests offsets -4 to -1 when the intent asks for past EPGs. Each chunk's
 * result is written through DBManager, and only after that write completes is the chunk counted
 * and turned into progress. When the completed count reaches the requested count, onLoadFinished
 * schedules the next partial update and ends the service. Partial runs request only channels
 * without future EPGs and post no per-chunk progress.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager

import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

class UpdateEPGDbService : BaseUpdateDbService(TAG) {
    /**
     * Counts chunk requests, for any day, that have completed, whether they succeeded or failed.
     * The run is finished when this equals requestedChannelChunks.
     */
    internal var loadedChannelChunks: Int = 0
    /**
     * Total chunk requests across all days of this run, increased by getDayEpgs before it sends
     * any of that call's requests.
     */
    private var requestedChannelChunks: Int = 0
    /**
     * Set by any failed chunk request. It stops the run from recording last_epg_update_timestamp,
     * but the run still finishes.
     */
    internal var hasFailedRequest: Boolean = false
    internal var isPartialUpdateReceiverRegistered = false

    /**
     * Channel map from the first successful channel request, keyed by the ids sent in EPG
     * requests. Later getChannels calls, including the one in onLoadFinished, reuse it.
     */
    private var channels: Map<String, Channel>? = null
    /**
     * Expected number of chunk completions for days -4 to -2 that pass without a progress event;
     * passedOldEpgSteps counts how many have been seen.
     */
    private var oldEpgsSteps: Int = 0
    private var passedOldEpgSteps: Int = 0
    private var progressPerStep: Int = 0
    private var isPartial: Boolean = false

    private var receiver = EPGAlarmReceiver()
    var partialUpdateReceiver = FrequentEpgUpdateAlarmReceiver()

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(receiver)
        // onLoadFinished calls this receiver directly and does not register it, so the flag stays
        // false; unregistering a receiver that was never registered would throw.
        if (isPartialUpdateReceiverRegistered)
            unregisterReceiver(partialUpdateReceiver)
    }

    override fun rescheduleUpdate() {
        registerReceiver(receiver, IntentFilter("reschedule_alarm"))

        val intent = Intent()
        intent.action = "reschedule_alarm"
        // Handed to the receiver directly: a broadcast could arrive after onDestroy has
        // unregistered it, and the alarm would never be set.
        receiver.onReceive(this, intent)
    }

    override fun updateDb(intent: Intent?) {
        // A missing intent or extra means false for both flags.
        val shouldLoadOldEpg = intent?.extras?.getBoolean(SHOULD_LOAD_OLD_EPG_KEY, false) ?: false
        this.isPartial = intent?.extras?.getBoolean(IS_PARTIAL, false) ?: false

        getChannels { channelMap ->
            var channelKeys: List<String> = channelMap.keys.toList()
            if (isPartial) {
                // Keeps only the channels that have no EPG after the current server time in
                // seconds.
                channelKeys = DBManager.getInstance(applicationContext).filterChannelsWithoutFutureEpgs(channelKeys, ServerTimeHelper.getCurrentTimeInSecconds())
            }

            if (shouldLoadOldEpg) {
                getPastEpgs(channelKeys)
            }

            DBManager.getInstance(applicationContext).deleteExpiredEpgs(ServerTimeHelper.getCurrentTimeInSecconds())
            getEpgs(channelKeys)

            // With no channels there are no chunks, so no callback would ever reach
            // onLoadFinished. It is called here, so the next partial update is still scheduled.
            if (channelKeys.isEmpty()) {
                onLoadFinished()
            }

            val params = HashMap<String, String>()
            params["should_load_old_epg"] = shouldLoadOldEpg.toString()
            params["is_partial"] = isPartial.toString()
            params["count"] = channelKeys.size.toString()
            AnalyticsManager.trackDebugEvent("update_epgs_service", params)

        }

    }

    private fun getPastEpgs(channelKeys: List<String>) {
        (MIN_DAY_OFFSET..-1).forEach { getDayEpgs(channelKeys, it) }
    }

    private fun getEpgs(channelKeys: List<String>) {
        (0..MAX_DAY_OFFSET).forEach { dayOffset ->
            getDayEpgs(channelKeys, dayOffset)
        }
    }

    private fun getChannels(onLoaded: (channelsMap: Map<String, Channel>) -> Unit) {
        if (channels == null) {
            MHApi.getInstance().getAvailableChannels(object : ARestService.WrapperCallback<ChannelsResponse> {
                override fun success(response: ChannelsResponse?) {
                    val progressTageDelta = if (isPartial) PARTIAL_UPDATE_REQUEST_PROGRESS else FULL_UPDATE_REQUEST_PROGRESS
                    response?.let {
                        channels = it.data
                        onLoaded(it.data)
                        // The remaining progress is spread evenly over the per-chunk EPG requests
                        val step = Math.abs(MIN_DAY_OFFSET) - 1
                        // Example with 100 channels: 5 chunks, step = 4 - 1 = 3 (days -4 to -2),
                        // so oldEpgsSteps = 15. stepCount = 5 * 4 + 1 = 21, where the 4 covers
                        // days -1 to 2. Integer division drops a trailing partial chunk, so 30
                        // channels count as one chunk.
                        oldEpgsSteps = it.data.size / MAX_CHANNELS_IN_ONE_REQUEST * step
                        val stepCount = it.data.size / MAX_CHANNELS_IN_ONE_REQUEST * 4 + 1
                        progressPerStep = (100 - progressTageDelta *2) / stepCount
                    }
                    EventBus.getDefault().post(DbUpdateProgressEvent(progressTageDelta))
                }

                override fun failure(call: Call<*>?, t: Throwable?) {
                    t?.let {
                        AnalyticsManager.trackHandledException(t)
                    }
                    // Without channels there is nothing to request; the run ends here.
                    postFinish()
                }

            }, false)
        } else {
            // channels was checked just above, so the throw only satisfies the nullable type.
            onLoaded(channels ?: throw NullPointerException())
        }
    }

    private fun getDayEpgs(channelKeys: List<String>, dayOffset: Int) {
        // Example: 45 ids become chunks of 20, 20 and 5.
        val chunks = channelKeys.chopp(MAX_CHANNELS_IN_ONE_REQUEST)
        requestedChannelChunks += chunks.size
        chunks.forEach { chunk ->
            MHApi.getInstance().getDayEpgs(chunk, dayOffset, object : ARestService.WrapperCallback<List<EPG>> {
                override fun success(response: List<EPG>?) {

                    response?.let {
                        DBManager.getInstance(applicationContext)
                                .updateEPGs(it.mapEpgModel(), chunk, dayOffset, ServerTimeHelper.getCurrentTime()) {

                            deliverProgress(dayOffset)
                            // The run is done once every day's request of every chunk has
                            // completed, not when the last day's have.
                            loadedChannelChunks++

                            if (loadedChannelChunks == requestedChannelChunks) {
                                onLoadFinished()

                                // The timestamp is server time, and it is written only when no
                                // chunk request in the run failed.
                                if(!hasFailedRequest)
                                    PreferenceManager.getDefaultSharedPreferences(applicationContext)
                                            .edit().putLong("last_epg_update_timestamp", ServerTimeHelper.getCurrentTime())
                                            .apply()
                            }
                        }
                    }
                }

                override fun failure(call: Call<*>?, t: Throwable?) {
                    hasFailedRequest = true

                    // A failed chunk still counts as completed, so one failure cannot keep the run
                    // open.
                    loadedChannelChunks++

                    if (loadedChannelChunks == requestedChannelChunks) {
                        onLoadFinished()
                    }

                    t?.let {
                        AnalyticsManager.trackHandledException(t)
                    }
                }

            }, false)
        }
    }

    /**
     * In the 100-channel example, the 15 completions for days -4 to -2 are silent, and the 20 for
     * days -1 to 2 each post progressPerStep. Once passedOldEpgSteps reaches oldEpgsSteps, further
     * old-day completions post progress too.
     */
    internal fun deliverProgress(dayOffset: Int) {
        if (isPartial) return

        // Older days are only counted until the expected number of old EPG steps is reached
        if (dayOffset < -1 && oldEpgsSteps > passedOldEpgSteps) {
            passedOldEpgSteps++
        } else {
            EventBus.getDefault().post(DbUpdateProgressEvent(progressPerStep))
        }
    }

    /**
     * Uses the cached map, so all channels decide when the next partial update fires, not only the
     * filtered ones of a partial run. postFinish does not wait for the database callback below.
     */
    internal fun onLoadFinished() {

        getChannels { channelMap ->
            val channelIds = channelMap.keys.toList()
            val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()
            DBManager.getInstance(applicationContext)
                    .getFirstTimeWithoutFutureEpgs(channelIds, currentTime) { timestamp ->
                        val offset = timestamp - currentTime

                        val intent = Intent()
                        intent.action = "schedule_frequent_alarm"
                        intent.putExtra("time_offset_key", offset)
                        // Handed over directly, not registered and broadcast: this callback comes
                        // after the service is destroyed, so a receiver registered here would leak.
                        partialUpdateReceiver.onReceive(this, intent)

                        val map = HashMap<String, String>()
                        map["current_time"] = currentTime.toString()
                        map["first_expire_time"] = timestamp.toString()
                        map["offset"] = offset.toString()
                        AnalyticsManager.trackDebugEvent("schedule_partial_update", map)
                    }

        }

        postFinish()
    }

    /**
     * Every way a run ends reaches this method: a failed channel request and onLoadFinished both
     * call it.
     */
    private fun postFinish() {
        EventBus.getDefault().post(DbUpdateFinishedEvent())
        stopSelf()
    }


    /**
     * Splits the list into consecutive pieces of at most partitionSize, with the last piece
     * shorter. An empty list gives no pieces, and each piece is copied into its own ArrayList
     * rather than kept as a view.
     */
    private fun <T> List<T>.chopp(partitionSize: Int): List<List<T>> {
        val result = ArrayList<List<T>>()
        for (index in 0 until size step partitionSize) {
            val end = Math.min(this.size, index + partitionSize)
            result.add(ArrayList(subList(index, end)))
        }
        return result
    }
}
