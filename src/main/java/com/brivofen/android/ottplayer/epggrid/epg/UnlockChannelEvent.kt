/*
 * Holds one channel item as an event payload.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.model.ChannelItem

class UnlockChannelEvent(val channel: ChannelItem)
