package com.brivofen.android.ottplayer.dbupdateservice

/**
 * Event carrying the current progress of a database update.
 */
class DbUpdateProgressEvent(val progress: Int)
