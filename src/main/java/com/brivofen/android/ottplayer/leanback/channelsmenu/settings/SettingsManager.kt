package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

/**
 * Labels of the audio, video and subtitle tracks in use, shown on the mini EPG buttons.
 */
class SettingsManager(val currentlyUsedAudio: String?,
                      val currentlyUsedVideo: String?,
                      val currentlyUsedSubs: String?)
