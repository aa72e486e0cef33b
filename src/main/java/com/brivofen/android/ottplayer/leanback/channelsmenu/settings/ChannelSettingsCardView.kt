/*
 * Draws one channel card for the settings grids: a logo, a name, and one slot that shows either
 * the channel number or a visibility or lock icon. The state setters record whether the card shows
 * its non-default state and recolor the slot for the current focus. Later focus changes recolor it
 * again and pass the change to a ViewFocusAnimator. Selection is handled apart from focus and only
 * tints the card's main background.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.Rect
import androidx.leanback.widget.BaseCardView
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper

class ChannelSettingsCardView(context: Context) : BaseCardView(context) {

    /**
     * True when the card shows a hidden channel or a locked one. Together with focus, it picks one
     * of four slot colors.
     */
    var isEnabledCard:Boolean = false
    val focusListener: ViewFocusAnimator = ViewFocusAnimator(this)

    /**
     * The card is main-only and focusable in both modes, so D-pad and touch focus can land on it.
     * Because the layout is inflated into this view, the findViewById calls below resolve inside
     * the card.
     */
    init {
        cardType = CARD_TYPE_MAIN_ONLY
        isFocusable = true;
        isFocusableInTouchMode = true;

        LayoutInflater.from(getContext()).inflate(R.layout.channel_settings_card_view, this)
    }

    fun setChannelLogo(imagesModel: Images?) {
        ThumbnailLoadingHelper.loadCenterLogo(findViewById<ImageView>(R.id.mainImageChannelSettings), imagesModel);
    }

    fun setChannelName(name: String?) {
        findViewById<TextView>(R.id.channelSettingsName).text = name;
    }

    /**
     * Number and icon share one slot: this shows the number and hides the icon, and
     * setChannelImage does the reverse.
     */
    fun setChannelNumber(number: String?) {
        findViewById<TextView>(R.id.channelSettingsNumber).setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.channelSettingsNumber).text = number;
        findViewById<ImageView>(R.id.channelSettingsImage).setVisibility(View.GONE)
    }

    /**
     * A visible channel is the default, so isEnabledCard is true only when the channel is hidden,
     * and the icon is then hide_channel_on. Passing the current focus updates the color at once
     * instead of on the next focus change.
     */
    fun setChannelVisibility(isVisible: Boolean) {
        isEnabledCard = !isVisible
        val drawableID = if(isVisible) R.drawable.hide_channel_off
                         else R.drawable.hide_channel_on
        setChannelImage(drawableID)
        updateCardBackgroundColor(isFocused)
    }

    /**
     * Unlike visibility, a locked state maps straight to isEnabledCard.
     */
    fun setChannelLockedState(isLocked: Boolean) {
        isEnabledCard = isLocked
        val drawableID = if(isLocked) R.drawable.lock_icon_on
                         else R.drawable.lock_icon_off
        setChannelImage(drawableID)
        updateCardBackgroundColor(isFocused)
    }

    private fun setChannelImage(imageId:Int) {
        findViewById<TextView>(R.id.channelSettingsNumber).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.channelSettingsImage).setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.channelSettingsImage).setImageDrawable(ContextCompat.getDrawable(getContext(), imageId))
    }

    /**
     * Picks one of four colors from enabled and focused; a locked card losing focus, for example,
     * gets not_selected_card_color_settings_enabled. Both slot views are colored, since either one
     * may be the visible one.
     */
    private fun updateCardBackgroundColor(focused:Boolean) {
        val colorId: Int = if (isEnabledCard && focused)
                                    R.color.selected_card_color_settings_enabled
                           else if(isEnabledCard && !focused)
                                    R.color.not_selected_card_color_settings_enabled
                           else if(!isEnabledCard && focused)
                                    R.color.selected_card_color_settings
            else     R.color.not_selected_card_color_settings
        findViewById<ImageView>(R.id.channelSettingsImage)
                .setBackground(ContextCompat.getDrawable(getContext(), colorId))
        findViewById<TextView>(R.id.channelSettingsNumber)
                .setBackground(ContextCompat.getDrawable(getContext(), colorId))
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        handleFocusChange(gainFocus)
    }

    /**
     * Runs on every focus gain and loss: it recolors the slot and then notifies the animator.
     */
    private fun handleFocusChange(gainFocus : Boolean) {
        updateCardBackgroundColor(gainFocus)
        focusListener.onFocusChange(this, gainFocus)
    }

    /**
     * Unlike focus, selection leaves the slot alone and only swaps the main background tint.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        val selectColorResId =
                if (selected) R.color.channel_settings_card_background_selected
                else R.color.channel_settings_card_background
        val background = findViewById<LinearLayout>(R.id.mainChannelBackground)
        background.setBackgroundColor(
                ContextCompat.getColor(context, selectColorResId))
    }

    /**
     * Shows or hides the left, right and top border views together.
     */
    private fun changeBorders(selected: Boolean) {
        val visibility = if (selected) View.VISIBLE else View.GONE
        findViewById<View>(R.id.leftBorderSettingsCard).visibility = visibility
        findViewById<View>(R.id.rightBorderSettingsCard).visibility = visibility
        findViewById<View>(R.id.topBorderSettingsCard).visibility = visibility
    }
}
