package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

/**
 * iSmall picks the small width plus an end margin in DateTimePresenter.
 */
class DateTimeRow(val iSmall: Boolean,
                  override val type:Type = Type.DATE_ROW): Row(type)
