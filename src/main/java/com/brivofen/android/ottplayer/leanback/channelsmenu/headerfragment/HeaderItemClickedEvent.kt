/*
 * Immutable holder of one String, headerItemCategory, fixed at construction.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

class HeaderItemClickedEvent(val headerItemCategory: String)
