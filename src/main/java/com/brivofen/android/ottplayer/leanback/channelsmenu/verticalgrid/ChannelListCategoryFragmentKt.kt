/*
 * Constants for the channel grid: category sentinel, load delay, padding, columns, flavor.
 */
@file:JvmName("ChannelListCategoryFragmentKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

const val NO_CATEGORY: Long = -1L
const val LOAD_DATA_DELAY = 500L

const val MAX_VISIBLE_ROWS = 10
const val ONE_COLUMN = 1

const val ELEMENTAL_FLAVOR = "elementalFlavor"
