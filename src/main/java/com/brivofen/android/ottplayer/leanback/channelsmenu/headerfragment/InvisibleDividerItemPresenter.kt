package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.support.v17.leanback.widget.DividerPresenter
import android.support.v17.leanback.widget.Presenter
import android.view.View

class InvisibleDividerItemPresenter : DividerPresenter() {
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        val view = viewHolder.view
        view.isFocusable = false
        view.visibility = View.INVISIBLE
    }
}
