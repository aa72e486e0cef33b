/*
 * String constants for the shutdown intent action, the reminder dialog tag and the kill-app
 * broadcast action.
 */
@file:JvmName("BaseActivityKt")

package com.brivofen.android.ottplayer.base

const val INTENT_SHUTDOWN = "android.intent.action.ACTION_REQUEST_SHUTDOWN"
const val TAG_REMINDER_DIALOG = "TAG_REMINDER_DIALOG"
const val KILL_APP_BROADCAST = "kill_app_broadcast"
