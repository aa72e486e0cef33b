/*
 * Carries the selected channel id and a start time over EventBus.
 */
package com.brivofen.android.ottplayer.epggrid.epg

class EpgSelectedEvent(val channelId: String, val startTime: Long)
