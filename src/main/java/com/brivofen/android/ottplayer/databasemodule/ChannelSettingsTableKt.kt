/*
 * Table and column names for ChannelSettingsTable; renaming one loses that column's data on
 * upgrade, since only matching names are copied.
 */
package com.brivofen.android.ottplayer.databasemodule

@Suppress("PropertyName", "VariableNaming")
const val CHANNEL_SETTINGS_TABLE_NAME = "channel_settings"

const val CHANNEL_SETTINGS_IS_VISIBLE = "isVisible"

const val CHANNEL_SETTINGS_IS_LOCKED = "isLocked"

const val CHANNEL_SETTINGS_HAS_TIMESHIFT = "hasTimeshift"

const val CHANNEL_SETTINGS_CHANNEL_NUMBER = "channelNumber"
