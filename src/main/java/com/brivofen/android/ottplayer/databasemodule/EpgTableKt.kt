/*
 * Table and column names for EpgTable; its UNIQUE clause is built from chan_id, start and stop,
 * taken from these constants.
 */
package com.brivofen.android.ottplayer.databasemodule

@Suppress("PropertyName", "VariableNaming")
const val EPG_TABLE_NAME = "epg"

const val EPG_COLUMN_ID = "_id"

const val EPG_COLUMN_STOP = "stop"

const val EPG_COLUMN_MAJOR_CATEGORY = "major_category"

const val EPG_COLUMN_TITLE = "title"

const val EPG_COLUMN_START = "start"

const val EPG_COLUMN_CHANNEL_NAME = "chan_name"

const val EPG_COLUMN_CHANNEL_ID = "chan_id"

const val EPG_COLUMN_SUBTITLE = "subtitle"

const val EPG_COLUMN_VALID = "valid"
