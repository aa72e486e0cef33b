/*
 * Shows horizontal rows of EPG cards, one ListRow per createRow call. Each row is appended to a
 * rows adapter that is created and installed when the object is constructed. Clicking a programme
 * that has not started yet toggles a reminder: the EPG object and its card are updated and
 * onReminderChangeListener is notified. Clicking any other programme plays it. Closing a card
 * finishes the hosting activity.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import android.view.View

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter
import com.brivofen.android.ottplayer.leanback.categories.presenter.TYPE_CATEGORIES
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.playEpg

abstract class AbstractEpgRowFragment : RowsSupportFragment() {

    /**
     * Set in init and installed as the fragment's adapter, so rows added through createRow appear
     * on screen.
     */
    protected var mRowsAdapter: ArrayObjectAdapter
    /**
     * Receives true after a reminder is set and false after it is removed, together with the
     * affected EPG.
     */
    var onReminderChangeListener: ((Boolean, EPG) -> Unit)? = null

    init {
        presenterSelector = CategoriesRowSelector()
        mRowsAdapter = ArrayObjectAdapter(presenterSelector)
        adapter = mRowsAdapter
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every clicked item must be an EPG; the cast fails for anything else.
        onItemViewClickedListener = object : BaseOnItemViewClickedListener<Any> {
            override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Any?
            ) {
                val epg = item as EPG
                val nowInSeconds = ServerTimeHelper.getCurrentTimeInSecconds()

                // For example, with start 1000 and server time 900 the reminder path runs. With
                // start 900 or 1000 against 900, the programme plays, because the comparison is
                // strictly greater.
                if(epg.start > nowInSeconds) {
                    // A click is ignored when the fragment has no activity.
                    val activity = activity  ?: return
                    val cardView = itemViewHolder?.view as? EpgCardView
                    // The first lambda marks the EPG as reminded and shows the card's reminder
                    // view; the trailing lambda clears both. Each one then notifies
                    // onReminderChangeListener.
                    ReminderHelper.handleReminderClick(
                        epg,
                        activity,
                        {
                            epg.hasReminder = true
                            cardView?.setReminderViewVisibility(View.VISIBLE)
                            onReminderChangeListener?.invoke(true, epg)
                        }
                    ) {
                        epg.hasReminder = false
                        cardView?.setReminderViewVisibility(View.GONE)
                        onReminderChangeListener?.invoke(false, epg)
                    }

                    // Returning here keeps a future programme from being played.
                    return
                }

                // Playback uses the channel id and start time, and is skipped when there is no
                // context.
                context?.let { playEpg(it,
                    epg.chan_id,
                    epg.start
                ) }
            }
        }
    }

    /**
     * Appends a new row and never replaces one. Calling it again with the same title adds a second
     * row.
     */
    fun createRow(
        title: String,
        list: List<EPG>,
        currentEpgChannelId: String?,
        currentEpgStart: Long
    ) {
        // Without an activity, no row is added.
        val activity = getActivity() ?: return
        val header = HeaderItem(ROW_ID, title)

        val listRowAdapter = ArrayObjectAdapter(
            EpgCardPresenter(
                TYPE_CATEGORIES,
                activity,
                currentEpgChannelId,
                currentEpgStart
            ).apply {
                // Closing from a card finishes the whole hosting activity.
                closeListener = object: EpgCardPresenter.ICloseMenu{
                    override fun closeMenu() {
                        activity.finish()
                    }
                }
            }
        )

        // An empty list still yields a row, just one with no cards.
        listRowAdapter.addAll(0, list)

        val listRow = ListRow(header, listRowAdapter)
        mRowsAdapter.add(listRow)
    }

    companion object {
        /**
         * All rows share this header id.
         */
        private const val ROW_ID = 3338L
    }
}
