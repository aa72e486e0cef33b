/*
 * Constants for the EPG update service: its log tag, channels per request, day offset range and
 * intent extra keys.
 */
@file:JvmName("UpdateEPGDbServiceKt")

package com.brivofen.android.ottplayer.dbupdateservice

internal const val TAG = "UpdateEPGDbService"
internal const val MAX_CHANNELS_IN_ONE_REQUEST = 20
internal const val MIN_DAY_OFFSET = -4
internal const val MAX_DAY_OFFSET = 2
const val SHOULD_LOAD_OLD_EPG_KEY = "should_load_old_epg"
const val IS_PARTIAL = "is_partial"
