/*
 * Converts between the REST EPG and channel models and their database models. Nullable API fields
 * become empty strings, empty lists or fixed booleans on the way into the database. The list
 * variants map element by element into a pre-sized ArrayList, keeping the input order.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.model.ChannelItem

fun mapEpgModel(model: EPG): EpgDbModel {
    model.let {
        return EpgDbModel(
            it.stop,
            it.major_category ?: "",
            it.title ?: "",
            it.start,
            it.chan_name ?: "",
            it.chan_id ?: "",
            it.subtitle ?: "",
            it.valid,
            it.categories ?: ArrayList()
        )
    }
}

fun List<EPG>.mapEpgModel(): List<EpgDbModel> {
    val result = ArrayList<EpgDbModel>(size)
    forEach {
        result.add(mapEpgModel(it))
    }

    return result
}

/**
 * The reverse mapping passes eight constructor fields, then copies valid and hasReminder
 * afterwards. mapEpgModel does not pass hasReminder, so a reminder set only on the database model
 * is carried back here.
 */
fun mapEpgDbModel(model: EpgDbModel): EPG {
    model.let {
        return EPG(
            it.stop,
            it.majorCategory,
            it.title,
            it.start,
            it.channelName,
            it.channelId,
            it.subtitle,
            it.categoties
        ).apply {
            valid = it.valid
            hasReminder = it.hasReminder
        }
    }
}

fun List<EpgDbModel>.mapEpgDbModel(): List<EPG> {
    val result = ArrayList<EPG>(size)
    forEach {
        result.add(mapEpgDbModel(it))
    }

    return result
}

/**
 * Missing text fields become empty strings. A missing isVisible counts as true and a missing
 * isLocked as false, so a channel without these flags shows as visible and unlocked.
 */
fun mapChannelModel(channel: ChannelItem): ChannelDbModel {
    channel.let {
        return ChannelDbModel(
            it.name ?: "",
            it.id ?: "",
            it.category,
            it.tumblrUrl ?: "",
            it.position,
            it.age,
            it.audio ?: "",
            it.subtitles ?: "",
            it.resolution ?: "",
            it.images?.png350LeftWhite ?: "",
            it.images?.baseURL ?: "",
            it.access,
            it.isVisible ?: true,
            it.isLocked ?: false
        )
    }
}

fun mapChannelModel(channels: Collection<ChannelItem>): List<ChannelDbModel> {
    val result = ArrayList<ChannelDbModel>(channels.size)
    channels.forEach {
        result.add(mapChannelModel(it))
    }

    return result
}
