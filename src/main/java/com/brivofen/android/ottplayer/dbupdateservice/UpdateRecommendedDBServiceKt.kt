@file:JvmName("UpdateRecommendedDBServiceKt")

package com.brivofen.android.ottplayer.dbupdateservice

/**
 * Log tag that the recommended-shows update service passes to its base class.
 */
internal const val RECOMMENDED_TAG = "UpdateRecommendedDBService"
