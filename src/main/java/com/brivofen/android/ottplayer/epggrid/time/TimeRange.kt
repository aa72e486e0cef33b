package com.brivofen.android.ottplayer.epggrid.time

/**
 * One half-hour cell of the time header; startTime is the epoch time in ms the cell begins at.
 */
class TimeRange(val startTime: Long)
