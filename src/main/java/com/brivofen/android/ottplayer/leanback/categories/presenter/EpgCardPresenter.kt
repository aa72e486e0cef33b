/*
 * Builds and binds EPG cards in two layouts: categories cards, and cards of any other type, which
 * get the mini EPG size. Card size and parent background are chosen from the type string once per
 * view holder. Each card recolours itself when selected and, if it stays selected for
 * DELAY_SCROLLING, switches its title to horizontal scrolling. Holding the centre key on a card
 * and then releasing it closes the menu through closeListener and opens SearchActivity with the
 * card's title. When playlist is set, binding takes the start time from the playlist's current
 * item, not from the constructor.
 */
package com.brivofen.android.ottplayer.leanback.categories.presenter

import android.content.Context
import android.content.Intent
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.Presenter
import androidx.core.content.ContextCompat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.leanback.Playlist
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView
import com.brivofen.android.ottplayer.search.SearchActivity

const val EPG_TITLE = "epgTitle"
/**
 * Milliseconds a card must stay selected before its title is allowed to scroll.
 */
const val DELAY_SCROLLING = 2000L
const val TYPE_MINI_EPG = "mini_epg"
const val TYPE_CATEGORIES = "categories"

class EpgCardPresenter(
    private val type: String,
    private var context: Context,
    private var currentEpgChannelId: String?,
    private var currentEpgStart: Long
) : Presenter() {

    /**
     * Called just before the search screen is started from a held centre key.
     */
    interface ICloseMenu {
        fun closeMenu()
    }

    var closeListener : ICloseMenu? = null

    /**
     * Last card that became selected; clearTitleScrollingCallback cancels the pending scroll on
     * its title.
     */
    var selectedEpg: EpgCardView? = null

    /**
     * Colours and sizes are resolved once from the constructor context and reused for every card.
     */
    private val selectedBackgroundColor = ContextCompat.getColor(context, R.color.channel_row_background_selected)
    private val defaultBackgroundColor = ContextCompat.getColor(context, R.color.channel_row_background_not_selected)
    private val textColorSelected = ContextCompat.getColor(context, R.color.white)
    private val textColorNotSelected = ContextCompat.getColor(context, R.color.channelRowTextUnselected)

    private val typeCategoriesWidth = context.resources.getDimensionPixelSize(R.dimen.type_categories_width)
    private val typeCategoriesHeight = context.resources.getDimensionPixelSize(R.dimen.type_categories_height)

    private val typeMiniEpgWidth = context.resources.getDimensionPixelSize(R.dimen.type_mini_epg_width)
    private val typeMiniEpgHeight = context.resources.getDimensionPixelSize(R.dimen.type_mini_epg_height)

    var playlist: Playlist? = null

    // Pending task that starts title scrolling, kept so it can be cancelled
    private var scrollingRunnable: Runnable? = null

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        parent?.setBackgroundColor(getBackgroundColor())

        val card = object : EpgCardView(context) {
            // Override setSelected to handle focus changes within EPG item list
            override fun setSelected(selected: Boolean) {
                // Recolouring comes before super, and beginScrolling comes after it, because
                // beginScrolling reads isSelected, which super updates.
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
                beginScrolling(this)
            }
        }

        // Holds the repeat count of the card's previous key event and is shared by every call of
        // this card's listener.
        var currentRepeatCount = 0

        card.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {

                // A plain press never enters this branch. DOWN has repeat 0 and is stored as 0, so
                // the UP that follows fails the check. On a hold the events run DOWN 0, DOWN 1,
                // DOWN 2: from the third DOWN on, the stored count is above 0 and the search icon
                // shows. The UP that ends the hold then opens search. The branch is skipped inside
                // SearchActivity itself.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER &&
                    currentRepeatCount > 0 &&
                    context !is SearchActivity
                ) {
                    card.updateSearchIconVisibility(true)

                    if(event.action == KeyEvent.ACTION_UP) {
                        currentRepeatCount = 0
                        card.updateSearchIconVisibility(false)

                        closeListener?.closeMenu()

                        val title = card.titleView?.text.toString()

                        val intent = Intent(context, SearchActivity::class.java)
                        intent.putExtra(EPG_TITLE, title)
                        ContextCompat.startActivity(context, intent, null)

                        return true
                    }
                }
                // Returning false lets the normal click handling run for every event not consumed
                // above.
                currentRepeatCount = event.repeatCount
                return false
            }

        })

        card.rootView?.layoutParams = getLayoutParams()
        card.isFocusable = true
        card.isFocusableInTouchMode = true
        updateCardBackgroundColor(card, false)

        return ViewHolder(card)
    }

    private fun beginScrolling(card: EpgCardView) {
        // Scrolling is switched off on every selection change, so a deselected title stops and a
        // reselected one waits the full delay again.
        card.titleView?.setHorizontallyScrolling(false)
        if (card.isSelected) {
            selectedEpg = card
            card.titleView?.let {
                val runnable = Runnable { it.setHorizontallyScrolling(true) }
                // Only the latest runnable is kept; any earlier one still pending can no longer be
                // cancelled here.
                scrollingRunnable = runnable
                it.postDelayed(runnable, DELAY_SCROLLING)
            }
        }
    }

    /**
     * Removes only the pending start; a title that already scrolls stays scrolling.
     */
    fun clearTitleScrollingCallback() {
        selectedEpg?.titleView?.let {
            it.removeCallbacks(scrollingRunnable)
        }
    }

    private fun getBackgroundColor(): Int {
        return when (type) {
            TYPE_MINI_EPG -> ContextCompat.getColor(context, R.color.lb_playback_controls_background_light)
            else -> ContextCompat.getColor(context, R.color.transparent)
        }
    }

    private fun updateCardBackgroundColor(view: EpgCardView, selected: Boolean) {
        val backgroundColor = if (selected) selectedBackgroundColor else defaultBackgroundColor
        val textColor = if (selected) textColorSelected else textColorNotSelected

        view.contentField?.setBackgroundColor(backgroundColor)
        view.titleView?.setTextColor(textColor)
        view.contentView?.setTextColor(textColor)
    }

    private fun getLayoutParams() : BaseCardView.LayoutParams {
        val width: Int
        val height: Int
        // TYPE_CATEGORIES gets the categories size; any other type, mini EPG or not, gets the mini
        // EPG size.
        when (type) {
            TYPE_CATEGORIES -> {
                width = typeCategoriesWidth
                height = typeCategoriesHeight
            }
            else -> {
                width = typeMiniEpgWidth
                height = typeMiniEpgHeight
            }
        }

        return BaseCardView.LayoutParams(width,height)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val epg = item as EPG
        val view = (viewHolder?.view as EpgCardView)

        // With a playlist, currentEpgStart is overwritten on every bind with the start of the
        // playlist's current item, and that item's start must be non-null.
        playlist?.let {
            val position = it.getCurrentPosition()
            val epg = it.playlist.get(position)
            currentEpgStart = epg.start!!
        }

        // The last argument is true only for the categories type.
        view.update(epg, currentEpgChannelId, currentEpgStart, type == TYPE_CATEGORIES)
    }

    /**
     * Clears the card so a recycled view shows no stale EPG data.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        (viewHolder?.view as EpgCardView).clear()
    }

}
