/*
 * Holds one channel's data for a program-guide row: id, optional number, logo and name, whether it
 * plays now, and one EPG entry, tagged EPG_ROW by default.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images

class ChannelEpgItemRow(val channelId:String,
                        val channelNumber:Int?,
                        val channelLogo:Images?,
                        val channelName:String?,
                        val isCurrentPlaying:Boolean,
                        val epgItm:EPG?,
                        override val type:Type = Type.EPG_ROW): Row(type = type)
