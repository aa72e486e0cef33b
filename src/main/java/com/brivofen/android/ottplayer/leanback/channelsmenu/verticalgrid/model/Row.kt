/*
 * Base row whose type tag lets a selector pick its presenter.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

open class Row(open val type: Type) {
    enum class Type{ DATE_ROW, CHANNEL_ROW, EMPTY_ROW, EPG_ROW}
}
