/*
 * Immutable holder of a single Int, channelNumber, fixed at construction.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.events

class NumberKeyEvent(val channelNumber: Int)
