/*
 * Raising DB_VERSION triggers a rebuild of every table on the next open.
 */
package com.brivofen.android.ottplayer.databasemodule

@Suppress("PropertyName", "VariableNaming")
internal const val DB_VERSION = 31

internal const val DB_NAME = "tvApp.db"
