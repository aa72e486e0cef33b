package com.brivofen.android.ottplayer.epggrid

/**
 * Posted by the grid's minute timer, so every programme cell recomputes its past, current or
 * future state.
 */
class UpdateEpgCurrentStatusEvent
