/*
 * Carries a channel-list row's data, tagged CHANNEL_ROW by default; lock state is a function, so
 * each call reads it afresh instead of fixing it at construction.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel

class ChannelItemRow(val channelId:String?,
                     val channelNumber:Int?,
                     val channelName:String?,
                     val channelLogo:Images?,
                     val isLocked: () -> Boolean,
                     val access:Int?,
                     val epgList: List<EpgDbModel>?,
                     override val type:Type = Type.CHANNEL_ROW): Row(type = type)
