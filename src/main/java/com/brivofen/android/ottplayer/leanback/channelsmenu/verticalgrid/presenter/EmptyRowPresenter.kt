/*
 * Renders a fixed empty-row layout as a placeholder; binding and unbinding do nothing, since the
 * view shows no item data.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import androidx.leanback.widget.Presenter
import android.view.LayoutInflater
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R

class EmptyRowPresenter: Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val inflater = parent?.context?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null parent, the layout attributes on the XML root are not applied.
        return ViewHolder(inflater.inflate(R.layout.empty_row_channels_menu, null))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
    }
}
