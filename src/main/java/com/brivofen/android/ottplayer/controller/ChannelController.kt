/*
 * Filters channel lists down to entries whose access field equals 1, applied both to the visible
 * channels supplied by BaseChannelController and to raw backend Channel lists.
 */
package com.brivofen.android.ottplayer.controller

import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.model.ChannelItem

object ChannelController : BaseChannelController() {

 override fun getChannelsForChannelMenu(): List<ChannelItem> {
  return super.getAllVisibleChannels().filter { it.access == 1 }.toMutableList()
  }

  override fun getChannelsByCategory(category: Long): List<ChannelItem> {
  // Channels with a null category are always excluded.
  return super.getAllVisibleChannels().filter { it.access == 1 && it.category != null && it.category == category }.toMutableList()
  }

  override fun getUpdatedChannelList(originChannelList: List<Channel>): List<Channel> {
    return originChannelList.filter { it.access == 1 }
   }

}
