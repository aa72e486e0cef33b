package com.brivofen.android.ottplayer.leanback.channelsmenu

/**
 * Posted before a channel settings screen opens, so the channels menu stops its auto-close timer.
 */
class StopHandlerEvent
