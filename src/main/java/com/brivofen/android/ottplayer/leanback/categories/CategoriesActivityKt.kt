/*
 * Exposes REQUEST_CODE_CATEGORIES to Java code as a static constant on CategoriesActivityKt.
 */
@file:JvmName("CategoriesActivityKt")

package com.brivofen.android.ottplayer.leanback.categories

const val REQUEST_CODE_CATEGORIES = 457
