/*
 * Shared category name list; only this file may reassign it.
 */
@file:JvmName("CategoriesBrowseFragmentKt")

package com.brivofen.android.ottplayer.leanback.categories

var sortedCategoriesNames: MutableList<String> = mutableListOf()
    private set
