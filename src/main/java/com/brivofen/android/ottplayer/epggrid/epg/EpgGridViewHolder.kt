/*
 * Shows one channel's programmes as a horizontal list inside a row of the vertical grid, or shows
 * a locked or paid label in their place. onBind reads the lock state afresh, stores it on the
 * model and sets the label. It then refills the shared epgData list and scrolls to the programme
 * that is running at the model's start time. After binding, the row reacts to three EventBus
 * events: horizontal or day scrolls, channel selection and unlocks. The view's context must be a
 * LifecycleOwner, because the row and its inner adapter leave the bus when that lifecycle is
 * destroyed.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.views.MontserratStateTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Looks the inner list up by id on every access; the holder keeps no reference to it.
 */
private val View.singleEpgRecycler: RecyclerView get() = findViewById(R.id.singleEpgRecycler)

class EpgGridViewHolder(val view: View) : BaseViewHolder<EpgModel>(view) {

    private var channelEpgModel: EpgModel? = null

    // Backing list of the inner adapter; it is cleared and refilled in place, so the adapter
    // created in init keeps seeing the current items.
    private val epgData = arrayListOf<SingleEpgModel>()

    init {
        view.singleEpgRecycler.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        view.singleEpgRecycler.adapter = SingleEpgAdapter(epgData)
        EventBus.getDefault().register(this)
        // The inner adapter is registered too, so it records the focused programme for the cells
        // it binds.
        EventBus.getDefault().register(view.singleEpgRecycler.adapter)
        // Cells are on the bus only while bound; the row, its adapter and its cells leave it when
        // the screen is destroyed, so the bus keeps none of its views.
        view.singleEpgRecycler.setRecyclerListener { EventBus.getDefault().unregister(it) }
        (view.context as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                EventBus.getDefault().unregister(this)
                EventBus.getDefault().unregister(view.singleEpgRecycler.adapter)
                // The line above reads the adapter, so that unregister must run before the adapter
                // is cleared here.
                view.singleEpgRecycler.adapter = null
            }
        })
    }

    override fun onBind(model: EpgModel) {
        channelEpgModel = model

        // isLocked is a function, so the lock is evaluated afresh on each bind, and the result is
        // cached in gridVisibleIsLocked for onEpgSelected to read later.
        val isLocked = model.isLocked.invoke()
        model.gridVisibleIsLocked = isLocked
        updateLockedPaidStatus(isLocked, model.access)

        val epgItems = model.epgItem
        val adapter = view.singleEpgRecycler.adapter as SingleEpgAdapter
        // Empty, locked or paid (access 0) rows clear the reused cells, so a recycled holder shows
        // none of the previous channel's programmes; these rows also skip the scroll.
        if (epgItems.isEmpty() || isLocked || model.access == 0) {
            epgData.clear()
            adapter.notifyDataSetChanged()
            return
        }
        loadEpgData(model, adapter)
        showEpgs(model)
    }

    override fun onUnbind() {
    }

    // Locked takes priority over paid for the label text; an unrestricted row gets empty text and
    // its label is hidden.
    private fun updateLockedPaidStatus(isLocked: Boolean, access: Int) {
        val isRestricted = isLocked || access == 0
        prepareEPGFieldsLockedPaidChannel(isRestricted)

        val labelText: String = if (isLocked) {
            view.context.resources.getString(R.string.locked_channel)
        } else if (access == 0) {
            view.context.resources.getString(R.string.paid_channel)
        } else {
            ""
        }

        view.findViewById<MontserratStateTextView>(R.id.lockedChannelTextView).text = labelText
    }

    // Each EPG becomes one SingleEpgModel cell; the adapter gets the row's start time before it is
    // notified, so the cells it rebinds see that time.
    private fun loadEpgData(model: EpgModel, adapter: SingleEpgAdapter) {
        epgData.clear()
        epgData.addAll(model.epgItem.map(::SingleEpgModel))
        adapter.startTime = model.startTime
        adapter.notifyDataSetChanged()
    }

    /**
     * Programme start and stop are in seconds and startTime is in milliseconds. A row without
     * programmes is left as it is.
     */
    private fun showEpgs(model: EpgModel) {
        val epgItems = model.epgItem
        if (epgItems.isEmpty()) return
        var currentPosition = 0
        val startTime = model.startTime
        // Keeps the last programme whose span covers startTime, and position 0 if none does. For
        // example, a startTime of 10:15 with programmes 10:00–10:30 and 10:30–11:00 picks index 0.
        epgItems.forEachIndexed { index, single ->
            val startEpgTime = single.start * 1000
            // Makes the stop time exclusive: a programme that ends exactly at startTime does not
            // match, so the one starting at that moment is chosen.
            val stopEpgTime = single.stop * 1000 - 1
            if (startEpgTime <= startTime && stopEpgTime >= startTime) {
                currentPosition = index
            }
        }
        val startEpgTime = model.epgItem[currentPosition].start
        var offset = 0
        if (startEpgTime < startTime) {
            // Minutes from the programme's start to startTime; for example, a programme that began
            // 15 minutes earlier gives a timeDiff of 15.
            val timeDiff = (startTime - startEpgTime * 1000) / (1000 * 60)
            // half_hour_width spans 30 minutes; if it were 300 px, each minute would be 10 px, and
            // the 15-minute example would give an offset of 150.
            val pixelPerMinute = view.context.resources.getDimension(R.dimen.half_hour_width).div(30)
            // The negative offset moves the programme's start past the left edge of the row, so
            // that edge lines up with startTime.
            offset =  (timeDiff * pixelPerMinute).toInt()
        }
        (view.singleEpgRecycler.layoutManager as LinearLayoutManager).
                scrollToPositionWithOffset(currentPosition, -offset)
    }

    // Restricted rows get the holder background and a visible label; other rows turn transparent
    // and their label is hidden.
    private fun prepareEPGFieldsLockedPaidChannel(isRestricted: Boolean) {
        val textViewVisibility = if (isRestricted) VISIBLE else GONE
        val backGroundColor = if (isRestricted)
            R.color.channel_holder_background else R.color.transparent
        view.setBackgroundColor(ContextCompat.
                getColor(view.context, backGroundColor))
        view.findViewById<MontserratStateTextView>(R.id.lockedChannelTextView).visibility = textViewVisibility
    }

    // EpgGridAdapter calls this right after construction, so all rows draw their cells from one
    // pool.
    fun setViewPool(pool: RecyclerView.RecycledViewPool) {
        view.singleEpgRecycler.setRecycledViewPool(pool)
    }

    // Each registered row gets the same event, so pixel scrolls keep the rows aligned; a day
    // scroll re-anchors the row through showEpgs instead. Events that arrive before the first bind
    // are ignored.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScroll(scrollEvent: HorizontalScrollEvent) {
        channelEpgModel?.let {
            val adapter = view.singleEpgRecycler.adapter as SingleEpgAdapter
            adapter.startTime = scrollEvent.newStartTime
            if (scrollEvent.isDayScroll) {
                showEpgs(it)
            } else {
                view.singleEpgRecycler.scrollBy(scrollEvent.scrollPixels, 0)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(showEpgEvent: EpgSelectedEvent) {
        channelEpgModel?.let {
            var visibility = GONE
            var textColor = R.color.epg_grid_inactive_color
            // Only a restricted row of the selected channel shows the highlight and a white label.
            // Every other row, including the selected channel's row when it is unrestricted, falls
            // back to inactive text with no highlight.
            if (showEpgEvent.channelId == it.chanId && (it.gridVisibleIsLocked || it.access == 0)) {
                visibility = VISIBLE
                textColor = R.color.white
            }
            view.findViewById<MontserratStateTextView>(R.id.lockedChannelTextView).setTextColor(
                ContextCompat.getColor(view.context, textColor)
            )
            view.findViewById<View>(R.id.selectedBackgroundView).visibility = visibility
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChannelUnlocked(unlockedChannelEvent: UnlockChannelEvent) {
        channelEpgModel?.let {
            // One PIN can unlock several channels, so every row re-reads its own lock state; rows
            // still locked or paid keep their label and show no programmes, the others reload
            // theirs.
            it.gridVisibleIsLocked = it.isLocked.invoke()
            updateLockedPaidStatus(it.gridVisibleIsLocked, it.access)
            if (it.gridVisibleIsLocked || it.access == 0) return@let

            val adapter = view.singleEpgRecycler.adapter as SingleEpgAdapter
            loadEpgData(it, adapter)
            showEpgs(it)

            // Once unlocked, the row is no longer restricted, so the highlight that onEpgSelected
            // shows only for restricted rows is hidden.
            view.findViewById<View>(R.id.selectedBackgroundView).visibility = GONE
        }
    }
}
