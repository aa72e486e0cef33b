/*
 * Presents section rows as header titles. Each view is inflated at full opacity. When bound, its
 * label is styled by the header id: one id gets the title size in white, and every other id gets
 * the info size and colour. The class extends RowHeaderPresenter directly rather than
 * HeaderItemPresenter, so it skips that class's dimming logic.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.content.Context
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.SectionRow
import androidx.core.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.channelsmenu.HEADER_TITLE
import com.brivofen.android.ottplayer.views.MontserratStateTextView

class TitleHeaderItemPresenter : RowHeaderPresenter() {
    override fun onCreateViewHolder(viewGroup: ViewGroup): ViewHolder {
        // The view is inflated without a parent, so the root's XML layout parameters are not
        // applied.
        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.title_header_item, null)
        // Starts at full opacity, unlike HeaderItemPresenter, which starts its views dimmed.
        view.alpha = 1f
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Only SectionRow items are accepted; anything else throws ClassCastException.
        val headerItem: HeaderItem = (item as SectionRow).headerItem
        val rootView = viewHolder.view
        val titleTextView = rootView.findViewById<MontserratStateTextView>(R.id.headerLabelTitleHeader)
        // Declared as vals and assigned exactly once, in whichever branch runs.
        val textSize: Float
        val textColor: Int
        // The header with id 3338 is shown as a title, all others as info headers
        if (headerItem.id == HEADER_TITLE) {
            textSize = rootView.resources.getDimension(R.dimen.title_header_item_text_size)
            textColor = ContextCompat.getColor(rootView.context, R.color.white)
        } else {
            textSize = rootView.resources.getDimension(R.dimen.info_header_item_text_size)
            textColor = ContextCompat.getColor(rootView.context, R.color.info_header_color)
        }
        titleTextView.text = headerItem.name
        titleTextView.setTextColor(textColor)
        // The dimensions are already in pixels.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }
}
