/*
 * Declares the storage operations for configuration, channels, EPG entries, recommended EPGs and
 * reminders. Most reads hand their result to a callback instead of returning it. Only the list
 * overload of getSortedEpgsAcs and filterChannelsWithoutFutureEpgs return a value directly.
 */
package com.brivofen.android.ottplayer.databasemodule

import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel

/**
 * Database manager interface
 */
interface IDBManager {

    /**
     * Update configuration
     *
     * @param config config to be saved to the DB
     */
    fun updateConfig(config: ConfigDbModel)

    /**
     * Update data base with general channel details which are inserted to channel table.
     *
     * @param channels Channels list. List of [ChannelDbModel].
     */
    fun updateChannels(channels: Collection<ChannelDbModel>)

    /**
     * Get channel from DB
     *
     * @param channelId
     */
    fun getChannel(channelId: String, onLoadFinished: (ChannelDbModel) -> Unit)

    fun updateChannel(channelDbModel: ChannelDbModel)

    /**
     * The completion parameter defaults to null, so callers may omit it.
     */
    fun updateEPGs(epgList: List<EpgDbModel>, channelIds: List<String>, dayOffset: Int, serverTime: Long, completion: (() -> Unit)? = null)

    /**
     * The resulting map is keyed by channel id.
     */
    fun getEpgsChannelList(channelIds: List<String>, currentTime: Long, onLoadFinished: (Map<String, List<EpgDbModel>>) -> Unit)

    fun getSortedEpgsAcs(channelId: String, onLoadFinished: (List<EpgDbModel>) -> Unit)

    /**
     * Unlike the single-channel overload above, this one returns a map keyed by channel id instead
     * of using a callback.
     */
    fun getSortedEpgsAcs(channelIds: List<String>, currentServerTime: Long): Map<String, List<EpgDbModel>>

    fun getSortedEpgsDesc(channelId: String, currentServerTime: Long, onLoadFinished: (List<EpgDbModel>) -> Unit)

    fun getFirstTimeWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long, completion: (Long) -> Unit)

    fun filterChannelsWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long): List<String>

    fun replaceRecommendedEpgs(epgs: List<EpgDbModel>)

    fun deleteExpiredEpgs(currentTimeSeconds: Long)

    fun insertReminder(model: ReminderModel)

    /**
     * The callback takes a nullable ReminderModel, so it may receive null.
     */
    fun getReminderAt(startTimeSeconds: Long, onLoadFinished: (reminder: ReminderModel?) -> Unit)

    /**
     * The result is a list, so more than one reminder can be delivered.
     */
    fun getClosestReminder(currentTimeSeconds: Long, onLoadFinished: (reminders: List<ReminderModel>) -> Unit)

    fun getRemindersByChannel(channelId: String, onLoadFinished: (reminders: List<ReminderModel>) -> Unit)

    /**
     * A reminder is identified here by channel id plus EPG start time, not by its row id.
     */
    fun deleteReminder(channelId: String, epgStartTime: Long)

    fun deleteExpiredReminders(currentTimeInSeconds: Long)

    fun snoozeReminder(reminder: ReminderModel, snoozeTimeSeconds: Long)
}
