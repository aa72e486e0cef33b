/*
 * Intent extra keys and a request code, exposed to Java as EpgGridActivityKt.
 */
@file:JvmName("EpgGridActivityKt")

package com.brivofen.android.ottplayer.epggrid

const val CURRENT_CHANNEL_ID_KEY = "current_channel_id"

const val CURRENT_EPG_START_KEY = "current_epg_start"

const val IS_STARTED_FROM_LIVE_KEY = "is_started_from_live"

const val REQUEST_CODE_GRID = 456
