/*
 * Preference keys and timing values for the login flow. The intervals are milliseconds passed to
 * Handler.postDelayed, and TWO_HOURS is the margin before token expiry.
 */
@file:JvmName("LoginActivityKt")

package com.brivofen.android.ottplayer

const val FIRST_OPEN = "is_first_open"
const val LOGIN_USERNAME = "loginUsername"
const val LOGIN_PASSWORD = "loginPassword"
const val LAST_USED_USERNAME = "lastUsername"
const val FOCUS_DELAY = 1000L
const val UPDATE_TUTORIAL_INTERVAL = 15000
const val UPDATE_LOADING_INTERVAL = 500
const val LOGIN_TOKEN = "login_token"
const val TWO_HOURS = 7200000L // milliseconds
