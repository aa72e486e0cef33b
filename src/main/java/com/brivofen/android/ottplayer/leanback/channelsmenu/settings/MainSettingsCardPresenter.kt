/*
 * Leanback presenter that builds the image cards of the main settings menu and fills them from
 * MainSettingsHolder items. onCreateViewHolder makes an ImageCardView whose info area color
 * follows its selected state, sizes it from dimension resources and stores the card width in the
 * width field. onBindViewHolder reuses that width for the main image, so a view holder must be
 * created before any bind gets a nonzero width. The main image is a layer-list drawable whose icon
 * layer is swapped for the holder's icon.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.graphics.drawable.LayerDrawable
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import androidx.core.content.ContextCompat
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.brivofen.android.ottplayer.R

class MainSettingsCardPresenter : Presenter() {

    var width: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {

        val cardView = object : ImageCardView(parent?.context) {
            // Recolors the info area on every selection change, before the base class handles
            // selection.
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }

        cardView.cardType = BaseCardView.CARD_TYPE_INFO_UNDER
        cardView.infoVisibility = BaseCardView.CARD_REGION_VISIBLE_ALWAYS
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        // Sets the unselected color up front so a new card looks right before it is ever selected.
        updateCardBackgroundColor(cardView, false)

        // With no parent or context, both sizes fall back to 0 and the card gets zero size.
        width = parent?.context?.resources?.getDimensionPixelSize(R.dimen.settings_main_card_width) ?: 0
        val height = parent?.context?.resources?.getDimensionPixelSize(R.dimen.settings_main_card_height) ?: 0
        cardView.rootView.layoutParams = RelativeLayout.LayoutParams(width, height)

        return Presenter.ViewHolder(cardView)
    }

    internal fun updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        val color = if (selected) R.color.selected_card_color_settings else R.color.not_selected_card_color_settings
        view.setInfoAreaBackgroundColor(ContextCompat.getColor(view.context, color))
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {

        // Items must be MainSettingsHolder; any other type throws ClassCastException here.
        val settingsHolder = item as MainSettingsHolder
        val cardView = viewHolder?.view as ImageCardView

        val context = viewHolder?.view?.context
        if (context != null) {

            val imageHeight = cardView.context.resources.getDimensionPixelSize(R.dimen.settings_main_card_image_height)
            cardView.setMainImageDimensions(width, imageHeight)

            val drawable = ContextCompat.getDrawable(context, R.drawable.settings_image_layer_list) as LayerDrawable
            // Only the layer with this id is replaced, so the other layers of the list stay as
            // defined.
            drawable.setDrawableByLayerId(R.id.layer_list_settings_icon, ContextCompat.getDrawable(context, settingsHolder.iconId))
            cardView.mainImage = drawable

            cardView.titleText = settingsHolder.title
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {

    }
}
