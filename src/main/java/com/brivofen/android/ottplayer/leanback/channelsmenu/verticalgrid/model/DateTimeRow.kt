package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

/**
 * isSmall picks the small width plus an end margin in DateTimePresenter.
 */
class DateTimeRow(val isSmall: Boolean,
                  override val type:Type = Type.DATE_ROW): Row(type)
