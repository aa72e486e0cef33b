/*
 * Card ids, grid positions and intent extra keys used by SettingsRowFragment, plus the last
 * clicked card position that it saves and restores.
 */
@file:JvmName("SettingsRowFragmentKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

const val FIRST_COL=0

const val SECOND_COL=1

const val THIRD_COL=2

const val FOURTH_COL=3

const val FIFTH_COL=4

const val SIXTH_COL=5

const val FIRST_ROW=0

const val SECOND_ROW=1

const val THIRD_ROW=2

const val REORDER_CARD_ID=1

const val VISIBILITY_CARD_ID=2

const val LOCKED_CARD_ID=3

const val RECORD_CARD_ID=4

const val PIN_CARD_ID=5

const val AUDIO_CARD_ID=6

const val VIDEO_CARD_ID=7

const val SUBS_CARD_ID=8

const val UNLOCK_CARD_ID=9

const val ACOUNT_CARD_ID=10

const val ACOUNT_PASS_CARD_ID=11

const val TIME_CARD_ID=12

const val RESTORE_CARD_ID=13

/**
 * This is shared process-wide, and -1 means no card position is saved.
 */
var selectedCol = -1

var selectedRow = -1

const val INTENT_SETTINGS_KEY = "settings_main"

const val CARD_ID_KEY = "card_id"
