/*
 * A row with no data, tagged EMPTY_ROW by default.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

class EmptyRow(override val type:Type = Type.EMPTY_ROW): Row(type = type)
