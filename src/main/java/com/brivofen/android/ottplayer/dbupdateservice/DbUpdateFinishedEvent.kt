package com.brivofen.android.ottplayer.dbupdateservice

/**
 * Event posted when a database update has finished.
 */
class DbUpdateFinishedEvent
