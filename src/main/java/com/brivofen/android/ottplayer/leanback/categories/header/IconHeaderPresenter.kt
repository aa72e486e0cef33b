/*
 * Binds page-row headers to an icon and a label. The icon comes from CategoriesUtil, looked up by
 * the header's category and position, and the inherited updateUI draws it with the header name.
 */
package com.brivofen.android.ottplayer.leanback.categories.header

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil

class IconHeaderPresenter: IconHeaderItemPresenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // The item must be a PageRow. A header of any other type than CategoriesItem leaves the
        // view holder unchanged.
        val rowHeader = (item as PageRow).headerItem
        if(rowHeader is CategoriesItem) {
            val icon = CategoriesUtil.getCatDrawable(rowHeader.category, rowHeader.position)
            updateUI(viewHolder, icon, rowHeader.name)
        }
    }
}
