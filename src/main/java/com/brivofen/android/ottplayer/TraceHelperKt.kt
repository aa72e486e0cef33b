/*
 * Trace names shared across screens. Each one is passed to TraceHelper as its map key and also
 * becomes the Firebase Performance trace name, so two screens using the same value would share one
 * trace.
 */
@file:JvmName("TraceHelperKt")

package com.brivofen.android.ottplayer

const val LOADING_TRACE = "Loading Screen"

const val EPG_GRID_TRACE = "Epg Grid"

const val CHANNEL_LIST_ALL_EPGS = "Channel List : channel's EPGs"
const val CHANNEL_LIST_CATEGORIES = "Channel List : all categories"
const val CHANNEL_LIST_CHANNELS = "Channel List, loaded channel: "

const val CATEGORY_EPGS = "Categories - Category's EPGs"
const val CATEGORY_MENU = "Categories - Menu"

const val MINI_EPG = "MiniEPG"

const val GLOBAL_SETTINGS = "Global Settings"
const val CHANNEL_SETTINGS = "Channel Settings"

const val SETTINGS_SCREEN = "Settings menu"
