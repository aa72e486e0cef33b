/*
 * Shows the channels of one category as a single-column Leanback grid and reacts to clicks, lock
 * state and reminder changes. onCreate builds the presenter and adapter, then posts loadData on
 * loadHandler, immediately on first init and after LOAD_DATA_DELAY otherwise. loadData adds a
 * DateTimeRow header and, for channel categories, fetches channels and their EPGs asynchronously
 * from DBManager. The callback appends one ChannelItemRow per channel, pads with EmptyRow, assigns
 * the adapter and ends the entrance transition. The grid presenter is registered on EventBus from
 * onStart to onStop.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.brivofen.android.ottplayer.BuildConfig
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.DateTimeRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.EmptyRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.ChannelListPresenterSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.RowCardPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.VerticalGridPresenterChannelList
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import com.brivofen.android.ottplayer.utils.playEpg

import org.greenrobot.eventbus.EventBus

class ChannelListCategoryFragment : VerticalGridSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Replaced in setupAdapter by an adapter that uses the presenter selector, so rows are only
     * added to that instance.
     */
    private var channelListCategoryAdapter = ArrayObjectAdapter()
    /**
     * Must be set before onCreate, because setupAdapter passes it to the grid presenter and
     * loadData picks the channel source from it.
     */
    var categoryId: Long = NO_CATEGORY
    private var imageViewProgress: ImageView? = null

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return BrowseSupportFragment.MainFragmentAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupAdapter()

        setOnItemViewClickedListener { itemViewHolder, item, _, row ->
            if (item is ChannelItemRow) {
                val currentRowCardView = itemViewHolder.view as RowCardView
                val presenter = channelListCategoryAdapter.getPresenter(item) as RowCardPresenter
                val channelItem = ChannelController.getChannelItemByID(item.channelId)

                // A locked row asks for the PIN unless this card was already unlocked; if the
                // channel lookup returns null, the row is played directly instead.
                if (item.isLocked() == true &&
                        !currentRowCardView.isInfoUnlocked &&
                        channelItem != null) {
                    val fragment = ChannelPasswordDialogFragment.newInstance(channelItem)
                    // Cannot be dismissed by back, so the user must answer the PIN check.
                    fragment.isCancelable = false
                    fragment.setOnPasswordCheckListener(
                            object : ChannelPasswordDialogFragment.OnPasswordCheckedListener {
                                override fun onPasswordCheck(isMatched: Boolean) {
                                    // On a match, channels sharing the PIN are unlocked and this
                                    // card shows its EPG info; a mismatch leaves everything
                                    // locked.
                                    if (isMatched) {
                                        ChannelController.temporaryUnlockChannelsWithSamePin(channelItem?.id)
                                        presenter.unlockInfo(currentRowCardView, item.epgList, item.channelId)
                                    }
                                }
                            })
                    fragment.show(requireFragmentManager(), "")
                } else {
                    // Does nothing when the fragment is detached and context is null.
                    context?.let { playEpg(it, item.channelId) }
                }
            }
        }
    }

    private fun setupAdapter() {
        val channelListGridPresenter = VerticalGridPresenterChannelList(categoryId)
        channelListGridPresenter.numberOfColumns = ONE_COLUMN
        gridPresenter = channelListGridPresenter
        val channelListPresenterSelector = ChannelListPresenterSelector(context = context)
        channelListCategoryAdapter = ArrayObjectAdapter(channelListPresenterSelector)

        // Prepared before loading so that startTransition can run the entrance transition once
        // rows or the header are ready.
        prepareEntranceTransition()
        // For example, a later creation with isFirstInit false waits 500 ms before loadData runs.
        val delay = if (isFirstInit) 0L else LOAD_DATA_DELAY
        loadHandler.postDelayed({ loadData() }, delay)
    }

    /**
     * Pending loads are cleared in onStop, so loadData never runs after the fragment has stopped.
     */
    val loadHandler = Handler()

    private fun loadData() {
        val traceName = "Channel List, loaded channel: ${context?.applicationContext?.getString(
                CategoriesUtil.getCategoryNameByID("${categoryId.toInt()}"))}"
        TraceHelper.addNewTrace(traceName, true)

        // The header is always the first row, ahead of any channel rows.
        channelListCategoryAdapter.add(DateTimeRow(false))

        if (categoryId == CategoriesUtil.CAT_ALL.toLong()) {
            onLoadFromDBFinished(ChannelController.channelsForChannelMenu)

        } else if (CategoriesUtil.CAT_SETTINGS.toLong() == categoryId || CategoriesUtil.CAT_EXIT.toLong() == categoryId || CategoriesUtil.CAT_EPG_GRID.toLong() == categoryId) {
            startTransition()
        } else {
            onLoadFromDBFinished(ChannelController.getChannelsByCategory(categoryId))
        }

        TraceHelper.stopTrace(traceName)
    }

    private fun onLoadFromDBFinished(channelList: List<ChannelItem>) {
        // If the view is gone, no rows are added and the loading image stays visible.
        view?.let { view ->
            view.context?.let { context ->
                val dbManager = DBManager.getInstance(context)
                val channelIds = arrayListOf<String>()
                // Channels with a null id are left out of the EPG query but still get a row, with
                // a null epgList.
                channelList.forEach { it.id?.let { channelIds.add(it) } }

                // Rows are built inside this callback, so the adapter fills only after the EPG
                // lookup returns.
                dbManager.getEpgsChannelList(channelIds, ServerTimeHelper.getCurrentTimeInSecconds()) { epgsMap ->
                    channelList.forEach { item ->
                        val epgs = epgsMap[item.id]
                        channelListCategoryAdapter.add(
                                ChannelItemRow(channelId = item.id,
                                        channelNumber = item.channelNumber,
                                        channelName = item.name,
                                        channelLogo = item.images,
                                        isLocked = { item.isLocked == true },
                                        access = item.access,
                                        epgList = epgs))
                    }
                    // Pad the list with empty rows so the grid always fills the visible area
                    while (channelListCategoryAdapter.size() <= MAX_VISIBLE_ROWS) {
                        channelListCategoryAdapter.add(EmptyRow())
                    }
                    // Assigned only after all rows exist, so the grid first draws a complete list.
                    adapter = channelListCategoryAdapter
                    startTransition()
                }
            }
        }
    }

    private fun startTransition() {
        startEntranceTransition()
        hideLoadingImage()
    }

    override fun onStart() {
        super.onStart()
        // Relies on gridPresenter having been set in setupAdapter during onCreate.
        EventBus.getDefault().register(gridPresenter!!)
    }

    override fun onStop() {
        super.onStop()
        // Drops a loadData still waiting in its delay.
        loadHandler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(gridPresenter!!)
        (gridPresenter as VerticalGridPresenterChannelList).stopFocusHandler()
    }

    /**
     * Read once in setupAdapter during onCreate; this class never changes it, so callers set it
     * beforehand.
     */
    var isFirstInit = true
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup

        // Attaching to the grid root puts the progress view inside the fragment layout.
        val progressView = LayoutInflater.from(activity).inflate(R.layout.view_progress_bar, v, true)
        imageViewProgress = progressView.findViewById(R.id.loadingAnimation)
        // The cast requires the loading image to have an AnimationDrawable background.
        val progressAnimation = imageViewProgress?.background as AnimationDrawable

        // Only this flavor shows the animated loader; other flavors hide it at once.
        if (BuildConfig.FLAVOR.equals(ELEMENTAL_FLAVOR)) {
            progressAnimation.start()
        } else {
            imageViewProgress?.visibility = View.GONE
        }

        return v
    }

    private fun hideLoadingImage() {
        imageViewProgress?.visibility = View.GONE
    }

    /**
     * Delegates to the presenter, which keeps the selection state.
     */
    fun saveCurrentSelectedIndex() {
        (gridPresenter as VerticalGridPresenterChannelList).saveCurrentSelectedIndex()
    }

    fun selectCurrentIndex() {
        (gridPresenter as VerticalGridPresenterChannelList).selectCurrentIndex()
    }

    /**
     * Finds the first row for the EPG's channel, sets the reminder flag on its entries with the
     * same start time, then redraws only that row.
     */
    fun onReminderChanged(hasReminder: Boolean, epg: EPG) {
        val convertedArray = channelListCategoryAdapter.unmodifiableList<Any>()
        val idx = convertedArray.indexOfFirst { it is ChannelItemRow && it.channelId == epg.chan_id }
        // Changes for channels not in this category are ignored.
        if (idx < 0)
            return

        val channelItemRow = convertedArray[idx] as ChannelItemRow
        channelItemRow.epgList?.let {
            // Entries are matched by start time alone, so every entry with that start is updated.
            val foundEpg = it.filter { it.start == epg.start }
            foundEpg.forEach {
                it.hasReminder = hasReminder
            }
        }

        channelListCategoryAdapter.notifyArrayItemRangeChanged(idx, 1)
    }

}
