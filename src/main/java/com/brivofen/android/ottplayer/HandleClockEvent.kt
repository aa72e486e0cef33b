package com.brivofen.android.ottplayer

/**
 * Asks the playback screen to change its clock overlay. toggleState is 0 to hide it, 2 to show it
 * only when the clock is always on, and 3 to show it.
 */
class HandleClockEvent(val toggleState: Int)
