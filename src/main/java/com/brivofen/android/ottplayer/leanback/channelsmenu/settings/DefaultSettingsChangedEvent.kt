package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

/**
 * Posted after the default audio, video or subtitle setting changed, so playback applies it.
 */
class DefaultSettingsChangedEvent
