/*
 * Table and column names for the EPG-to-category link table.
 */
package com.brivofen.android.ottplayer.databasemodule

@Suppress("PropertyName", "VariableNaming")
const val EPG_TO_CAT_TABLE_NAME = "epgToCategory";

const val COLUMN_EPG_ID = "epg_id";

const val COLUMN_CATEGORY_ID = "category_id";
