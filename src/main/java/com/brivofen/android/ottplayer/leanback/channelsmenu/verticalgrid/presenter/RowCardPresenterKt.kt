/*
 * Constants shared by the card presenter's text, time scaling and delays.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

internal const val EMPTY_STRING = ""
internal const val EPG_TIME_FORMAT = " %s - %s"

internal const val SECOND = 1000

internal const val UNLOCK_SLIDE_DELAY = 250L
