/*
 * Pattern and zone-ID constants used by TimeUtil's formatters and default zone.
 */
@file:JvmName("TimeUtilKt")

package com.brivofen.android.ottplayer.utils

    const val HH_MM = "HH:mm"

    const val HH_MM_SS = "HH:mm:ss"

    const val DD_MM_YY = "dd.MM.yy"

    const val EUROPE_SOFIA = "Europe/Sofia"

    const val DATEFORMAT = "yyyy-MM-dd HH:mm:ss"
