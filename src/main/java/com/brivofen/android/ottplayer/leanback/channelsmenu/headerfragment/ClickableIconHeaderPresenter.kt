/*
 * Adds click handling to icon headers, so clicking a header sends its imageId out through the
 * default EventBus.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import android.view.View
import org.greenrobot.eventbus.EventBus

class ClickableIconHeaderPresenter : IconHeaderItemPresenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // The parent binds the icon and label first, and only then is the listener attached.
        super.onBindViewHolder(viewHolder, item)
        val iconHeaderItem = (item as PageRow).headerItem as CategoriesHeaderItem
        setOnClickListener(viewHolder, View.OnClickListener {
            EventBus.getDefault().post(HeaderItemClickedEvent(iconHeaderItem.imageId))
        })
    }
}
