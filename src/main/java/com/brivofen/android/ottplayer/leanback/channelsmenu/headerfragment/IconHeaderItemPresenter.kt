/*
 * Binds a category header row. The row's CategoriesHeaderItem supplies an imageId string,
 * CategoriesUtil maps it to a drawable resource id or null, and updateUI then shows or hides the
 * icon and sets the label. The class is open and updateUI is protected, so subclasses such as the
 * clickable presenter reuse this binding and add behaviour after it.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.core.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import com.brivofen.android.ottplayer.views.MontserratStateTextView

open class IconHeaderItemPresenter : HeaderItemPresenter() {
    override val layoutId: Int
        get() = R.layout.icon_header_item

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // The cast throws ClassCastException for any item that is not a PageRow with a
        // CategoriesHeaderItem header.
        val pageRow = item as PageRow
        val iconHeaderItem = pageRow.headerItem as CategoriesHeaderItem
        // May return null, which updateUI treats as a header without an icon.
        val iconResId = CategoriesUtil.getChannelsCategoriesDrawable(iconHeaderItem.imageId)
        val name = iconHeaderItem.name
        updateUI(viewHolder, iconResId, name)
    }

    /**
     * A null imageId hides the icon with GONE, so the label takes over its space in the layout.
     */
    protected fun updateUI(viewHolder: Presenter.ViewHolder, imageId: Int?, name: String) {
        val view = viewHolder.view

        val iconView = view.findViewById<ImageView>(R.id.headerIcon)
        if (imageId != null) {
            iconView.setImageDrawable(ContextCompat.getDrawable(view.context, imageId))
            // A recycled view may have been hidden for a header without an icon.
            iconView.visibility = View.VISIBLE
        } else
            iconView.visibility = View.GONE
        val textView = view.findViewById<MontserratStateTextView>(R.id.headerLabel)
        textView.text = name
        // The size is read again on every bind rather than cached. It is already in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.resources.getDimension(R.dimen.header_item_text_size))

    }
}
