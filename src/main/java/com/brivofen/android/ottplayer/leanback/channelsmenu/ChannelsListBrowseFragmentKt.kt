/*
 * Top-level menu state shared across the channel menu: a first-open flag reset in onStop, intent
 * menu states, positions and header ids.
 */
@file:JvmName("ChannelsListBrowseFragmentKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu

var isFirstMenuOpen = true

// States and menu positions
const val STATE_SETTINGS = 0
const val STATE_MAIN = 1
const val STATE_DEFAULT = 2

/**
 * Row index of the All category; row 0 is the title section.
 */
const val CATEGORY_ALL_POSITION = 1

// headers ids
const val HEADER_TITLE = 3338L
const val MOST_WATCHED_ID = 3339L
const val MY_SHOWS_ID = 3340L
const val HEADER_ID_EPG_GRID = 3342L
const val HEADER_ID_SETTINGS = 3335L
const val HEADER_ID_EXIT = 3336L
const val HEADER_VERSION_CODE = 3337L
