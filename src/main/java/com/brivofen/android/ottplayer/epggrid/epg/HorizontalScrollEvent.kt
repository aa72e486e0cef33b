package com.brivofen.android.ottplayer.epggrid.epg

/**
 * Posted when the grid scrolls through time. A positive scrollPixels moves the rows towards later
 * times; newStartTime is the new left edge in ms. isDayScroll is set when more than one half hour
 * was scrolled, and rows then re-anchor to newStartTime instead of scrolling by pixels.
 */
class HorizontalScrollEvent(val scrollPixels: Int, val newStartTime: Long, val isDayScroll: Boolean)
