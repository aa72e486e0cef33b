/*
 * Builds a three-row settings menu for a TV browse screen and sends each card click to one of two
 * settings activities. loadMainCards fills the rows once in onCreate. The click listener saves the
 * clicked card's row and column in the top-level selectedRow and selectedCol. When the host
 * activity was started with the open_settings extra, onViewCreated reads that saved position to
 * put focus back on the same card.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import android.view.View

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.AddTrace
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.StopHandlerEvent

import org.greenrobot.eventbus.EventBus

class SettingsRowFragment : RowsSupportFragment() {

    /**
     * Holds the rows in insertion order. Its indices are the row positions that FIRST_ROW,
     * SECOND_ROW and THIRD_ROW name, so scrollToSelectedSetting relies on loadMainCards adding
     * channel, global and account rows in that order.
     */
    private val mRowsAdapter: ArrayObjectAdapter

    /**
     * The presenter selector and adapter are set at construction, so the adapter already exists
     * when onCreate fills it.
     */
    init {
        presenterSelector = CategoriesRowSelector()
        mRowsAdapter = ArrayObjectAdapter(presenterSelector)
        adapter = mRowsAdapter

        onItemViewClickedListener = object : BaseOnItemViewClickedListener<Any> {
            override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder?, item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?, row: Any?
            ) {
                // Every card added by addSubRow is a MainSettingsHolder, so this cast fails only
                // if some other item type reaches the listener.
                item as MainSettingsHolder
                when (item.cardId) {
                    // These ids open GlobalSettingsActivity. The remaining ids that loadMainCards
                    // adds (REORDER, VISIBILITY, LOCKED and ACOUNT_CARD_ID) fall through to
                    // ChannelSettingsActivity.
                    PIN_CARD_ID,
                    AUDIO_CARD_ID, VIDEO_CARD_ID,
                    SUBS_CARD_ID, UNLOCK_CARD_ID, ACOUNT_PASS_CARD_ID,
                    RESTORE_CARD_ID, TIME_CARD_ID -> startGlobalSettingsChooser(item.cardId)
                    else -> {
                        // Broadcasts StopHandlerEvent on the default EventBus before the channel
                        // settings screen opens.
                        EventBus.getDefault().post(StopHandlerEvent())
                        val intent =
                            Intent(this@SettingsRowFragment.activity, ChannelSettingsActivity::class.java)
                        intent.putExtra(INTENT_SETTINGS_KEY, item.cardId)
                        startActivity(intent)
                    }
                }
                // The values go into top-level vars, so they outlive this fragment instance. For
                // example, clicking the audio card stores row 1, column 1, and a later
                // onViewCreated refocuses that card.
                selectedRow = item.gridRowPosition
                selectedCol = item.gridColumnPosition

            }
        }

    }

    private fun startGlobalSettingsChooser(settingIntentKey: Int) {
        val startIntent = Intent(this.activity, GlobalSettingsActivity::class.java)
        startIntent.putExtra(CARD_ID_KEY, settingIntentKey)
        // Finishing the host activity right after starting GlobalSettingsActivity removes this
        // menu, so it is not left beneath the new screen.
        startIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(startIntent)
        activity?.finish()
    }

    @AddTrace(name = "Settings menu")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The manual trace spans both super.onCreate and loadMainCards.
        val myTrace = FirebasePerformance.startTrace("Settings menu")

        super.onCreate(savedInstanceState)

        loadMainCards()
        myTrace.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Focus is restored only when the host was opened with open_settings. The flag is then set
        // back to false on the intent, so a later view recreation does not repeat the restore.
        if (activity?.intent?.getBooleanExtra("open_settings", false) == true) {
            // Both values stay -1 until some card has been clicked. With no saved card, focus
            // simply moves into the grid.
            if (selectedCol >= 0 && selectedRow >= 0) {
                scrollToSelectedSetting(selectedRow, selectedCol)
                activity?.intent?.putExtra("open_settings", false)
            } else {
                verticalGridView.requestFocus(View.FOCUS_RIGHT)
                activity?.intent?.putExtra("open_settings", false)
            }
        }
    }

    private fun scrollToSelectedSetting(previousRow: Int, previousColumn: Int) {
        // The saved position is cleared before it is used, so each saved position is restored at
        // most once.
        selectedRow = -1
        selectedCol = -1
        // This task selects the column inside the row, and setSelectedPosition picks the row.
        // Passing false jumps there without a smooth scroll.
        val task = ListRowPresenter.SelectItemViewHolderTask(previousColumn)
        task.isSmoothScroll = false
        task.itemTask = object : Presenter.ViewHolderTask() {
            override fun run(holder: Presenter.ViewHolder) {
                holder.view.isSelected = true
                holder.view.requestFocus()
            }
        }
        this.setSelectedPosition(previousRow, false, task)
    }

    private fun loadMainCards() {
        /**
         * Channel settings
         */
        val headerCategory =
            HeaderItem(3338, context?.resources?.getString(R.string.settings_channel)?.toUpperCase())
        // All three row adapters share this one presenter instance.
        val channelSettingsCardPresenter = MainSettingsCardPresenter()
        val listRowChannels = ArrayObjectAdapter(channelSettingsCardPresenter)

        addSubRow(listRowChannels, R.string.settings_reorder, R.drawable.selector_settings_reorder, REORDER_CARD_ID,FIRST_ROW,FIRST_COL)
        addSubRow(listRowChannels, R.string.settings_visibility, R.drawable.selector_settings_visibility, VISIBILITY_CARD_ID,FIRST_ROW, SECOND_COL)
        addSubRow(listRowChannels, R.string.settings_locked,R.drawable.selector_settings_lock, LOCKED_CARD_ID,FIRST_ROW, THIRD_COL)

        mRowsAdapter.add(ListRow(headerCategory,listRowChannels))

        /**
         * Global settings
         */
        val headerGlobalCategory =
            HeaderItem(3338, context?.resources?.getString(R.string.global_settings)?.toUpperCase())
        val listRowGlobal = ArrayObjectAdapter(channelSettingsCardPresenter)

        addSubRow(listRowGlobal, R.string.settings_pin, R.drawable.selector_settings_pin, PIN_CARD_ID, SECOND_ROW, FIRST_COL)
        addSubRow(listRowGlobal, R.string.settings_audio, R.drawable.selector_settings_audio, AUDIO_CARD_ID, SECOND_ROW, SECOND_COL)
        addSubRow(listRowGlobal, R.string.video, R.drawable.selector_settings_video, VIDEO_CARD_ID, SECOND_ROW, THIRD_COL)
        addSubRow(listRowGlobal, R.string.settings_subtitles, R.drawable.selector_settings_sub, SUBS_CARD_ID, SECOND_ROW, FOURTH_COL)
        addSubRow(listRowGlobal, R.string.settings_unlock_time, R.drawable.selector_settings_unlock_time, UNLOCK_CARD_ID,SECOND_ROW,FIFTH_COL)
        addSubRow(listRowGlobal, R.string.clock, R.drawable.selector_settings_clock, TIME_CARD_ID,SECOND_ROW, SIXTH_COL)
        mRowsAdapter.add(ListRow(headerGlobalCategory, listRowGlobal))

        /**
         * Account
         */
        val headerAccountCategory =
            HeaderItem(3338, context?.resources?.getString(R.string.account)?.toUpperCase())
        val listAccountRow = ArrayObjectAdapter(channelSettingsCardPresenter)

        addSubRow(listAccountRow, R.string.change_account, R.drawable.selector_settings_account, ACOUNT_CARD_ID, THIRD_ROW, FIRST_COL)
        addSubRow(listAccountRow, R.string.settings_password, R.drawable.selector_settings_account_pass, ACOUNT_PASS_CARD_ID, THIRD_ROW, SECOND_COL)
        addSubRow(listAccountRow, R.string.restore_default, R.drawable.selector_settings_restore_default, RESTORE_CARD_ID, THIRD_ROW, THIRD_COL)
        mRowsAdapter.add(ListRow(headerAccountCategory, listAccountRow))

    }

    private fun addSubRow(settingsAdapter:ArrayObjectAdapter, stringId: Int, drawableId: Int, settingsCardId: Int, cardRowPosition:Int, cardColumnPosition:Int) {
        // A missing context gives the card an empty title instead of skipping the card.
        val strValue = context?.resources?.getString(stringId)?.toUpperCase() ?: ""
        settingsAdapter.add(
            MainSettingsHolder(strValue, drawableId, settingsCardId, cardRowPosition,cardColumnPosition)
        )
    }
}
