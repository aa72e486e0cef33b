/*
 * Holds the recommended_epg table name and column names as top-level constants. JvmName exposes
 * them to Java as static members of RecommendedEpgTableKt.
 */
@file:JvmName("RecommendedEpgTableKt")

package com.brivofen.android.ottplayer.databasemodule

/* Table name */
const val RECOMMENDED_EPG_TABLE_NAME = "recommended_epg"

/* Columns */
const val RECOMMENDED_EPG_COLUMN_ID = "_id"
const val RECOMMENDED_EPG_COLUMN_STOP = "stop"
const val RECOMMENDED_EPG_COLUMN_MAJOR_CATEGORY = "major_category"
const val RECOMMENDED_EPG_COLUMN_TITLE = "title"
const val RECOMMENDED_EPG_COLUMN_START = "start"
/**
 * The stored names are short forms such as chan_name, not the model's property names.
 */
const val RECOMMENDED_EPG_COLUMN_CHANNEL_NAME = "chan_name"
const val RECOMMENDED_EPG_COLUMN_CHANNEL_ID = "chan_id"
const val RECOMMENDED_EPG_COLUMN_SUBTITLE = "subtitle"
const val RECOMMENDED_EPG_COLUMN_VALID = "valid"
