/*
 * Keeps divider rows in the layout but hides them and makes them unfocusable. INVISIBLE, unlike
 * GONE, still reserves their space, so the spacing between sections stays the same.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.DividerPresenter
import androidx.leanback.widget.Presenter
import android.view.View

class InvisibleDividerItemPresenter : DividerPresenter() {
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        val view = viewHolder.view
        view.isFocusable = false
        view.visibility = View.INVISIBLE
    }
}
