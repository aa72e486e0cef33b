/*
 * Table and column names for ConfigTable; its id column is _id, unlike the channels tables, which
 * use id.
 */
package com.brivofen.android.ottplayer.databasemodule

@Suppress("PropertyName", "VariableNaming")
const val CONFIG_TABLE_NAME = "config";

const val CONFIG_COLUMN_ID = "_id";

const val CONFIG_BASE_URL = "base_url";

const val CONFIG_BASE_URL_LAST_TIMSTAMP = "base_url_last_timestamp";

const val CONFIG_HOCKEY_APP_ID = "hockey_app_id";

const val CONFIG_LOGIN_DOMAIN = "loginDomain";
