/*
 * Immutable holder of a single String, channelId, fixed at construction.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.events

class RightKeyEvent(val channelId: String)
