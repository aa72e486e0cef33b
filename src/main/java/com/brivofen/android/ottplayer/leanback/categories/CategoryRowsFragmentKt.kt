/*
 * Constants that time and filter how category rows are built.
 */
@file:JvmName("CategoryRowsFragmentKt")

package com.brivofen.android.ottplayer.leanback.categories

/**
 * Delay before a posted loadData block builds the rows.
 */
const val LOAD_DATA_DELAY = 100L //ms
/**
 * A popular-shows category needs at least this many shows for a row.
 */
const val MIN_COUNT_POPULAR_SHOWS = 4
