package com.brivofen.android.ottplayer

/**
 * Posted when a menu closes. Has no fields, so subscribers can tell it apart only by type.
 */
class CloseMenuEvent
