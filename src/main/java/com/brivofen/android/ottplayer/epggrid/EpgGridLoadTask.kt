/*
 * Loads EPG rows for a batch of channels off the main thread and adds them to the grid fragment.
 * doInBackground reads programmes from the database and fills gaps with placeholders.
 * onPostExecute maps them, widens the fragment's shared firstEpgStartTime/lastEpgEndtTime range,
 * and pads rows to that range. It then inserts one EpgModel per channel and notifies the adapter.
 * The task writes fragment state directly, relying on onPostExecute running on the main thread.
 */
package com.brivofen.android.ottplayer.epggrid

import android.annotation.SuppressLint
import android.os.AsyncTask
import androidx.recyclerview.widget.RecyclerView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.model.ChannelItem

/**
 * Task and next uses heavy operations - map, find functions - contains to much iterations
 */
@SuppressLint("StaticFieldLeak")
class EpgGridLoadTask(
    private val gridFragment: EpgGridFragment,
    private val channelsList: List<ChannelItem>,
    private val loadInTheBegining: Boolean,
    private val adapter: RecyclerView.Adapter<*>,
    private val onLoadFinished: (() -> Unit)?
) : AsyncTask<Void, Void, Map<String, List<EpgDbModel>>>()
{
    override fun doInBackground(vararg params: Void?): Map<String, List<EpgDbModel>>
    {
        val context = gridFragment.context ?: return emptyMap()

        val dbManager = DBManager.getInstance(context)
        val channelsIds = channelsList.mapNotNull { it.id }
        val currentTimestamp = ServerTimeHelper.getCurrentTimeInSecconds()
        val loadedEpgsMap = dbManager.getSortedEpgsAcs(channelsIds, currentTimestamp)

        // If the fragment is neither added nor attached to an activity after the query, the loaded
        // data is discarded.
        if(!gridFragment.isAdded && gridFragment.activity == null)//if something went wrong
        {
            return emptyMap()
        }

        // generate epgs from db if exists gap between epgs!
        for(channelEpgList in loadedEpgsMap.values)
        {
            if(channelEpgList.size > 1)
            {
                // Walks backwards, so an insertion at epgPositon only shifts entries already
                // visited, and the lower pairs still to be compared keep their indices.
                for(epgPositon in channelEpgList.size - 1 downTo 1)
                {
                    val prevEpg = channelEpgList[epgPositon - 1]
                    val epg = channelEpgList[epgPositon]
                    // A missing start counts as 0. Example: a previous stop of 1000 and a next
                    // start of 1100 give 100 > 10, so a placeholder is inserted; gaps of 10 or
                    // less are left alone.
                    if((epg.start?:0) - prevEpg.stop > 10)
                    {
                        // The placeholder takes the next start, the previous stop, the no_info
                        // text, and the previous item's channel and validity.
                        val generatedEpg = EpgDbModel(epg.start?:0, "", gridFragment.context?.applicationContext?.getString(R.string.no_info), prevEpg.stop, prevEpg.channelName, prevEpg.channelId, null, prevEpg.valid, null)
                        (channelEpgList as MutableList<EpgDbModel>).add(epgPositon, generatedEpg)
                    }
                }
            }
        }
        return loadedEpgsMap
    }

    override fun onPostExecute(loadedEpgs: Map<String, List<EpgDbModel>>?)
    {
        super.onPostExecute(loadedEpgs)

        if (loadedEpgs == null)
            return

        if(gridFragment.activity == null || !gridFragment.isAdded || loadedEpgs.isNullOrEmpty())
            return


        val channelsIds = channelsList.mapNotNull { it.id }

        for(id in channelsIds)
        {
            // Channels absent from the map get no row.
            val currentEpgList = (loadedEpgs[id] ?: continue).mapEpgDbModel().toMutableList()
            if(!currentEpgList.isNullOrEmpty())
            {
                val firstEpg = currentEpgList.first()
                val lastEpg = currentEpgList.last()
                var resets = 0

                gridFragment.addGeneratedEpgs(firstEpg, currentEpgList, lastEpg)

                val startTime = firstEpg.start
                val endTime = lastEpg.stop
                // A value of 0 means no range yet. Example: with bounds 0/0, a channel spanning
                // 5000–9000 sets them to 5000/9000; a later channel spanning 4000–8000 moves only
                // the start.
                if(gridFragment.firstEpgStartTime == 0L || gridFragment.firstEpgStartTime > startTime)
                {
                    resets ++
                    gridFragment.firstEpgStartTime = startTime
                }
                if(endTime > gridFragment.lastEpgEndtTime)
                {
                    resets ++
                    gridFragment.lastEpgEndtTime = endTime
                }
                // When the overall range grew, existing rows are re-padded so every row covers the
                // same span.
                if(resets > 0)
                {
                    gridFragment.ensureEqualTimeRange(gridFragment.epgGridInfoList, gridFragment.firstEpgStartTime, gridFragment.lastEpgEndtTime)
                    gridFragment.ensureTimeRanges(gridFragment.firstEpgStartTime, gridFragment.lastEpgEndtTime)
                }
            }
            // This runs even when the channel's list is empty.
            gridFragment.addMissingTimeRange(currentEpgList, gridFragment.firstEpgStartTime, gridFragment.lastEpgEndtTime)
            gridFragment.ensureTimeRanges(gridFragment.firstEpgStartTime, gridFragment.lastEpgEndtTime)

            val channelItem = channelsList.find { item -> item.id == id }
            // Prepending shifts existing rows down one, so focus position and channel index are
            // incremented to stay on the same row. Each channel goes in at 0 in turn, so the batch
            // ends up in reverse channelsList order.
            if(loadInTheBegining)
            {
                gridFragment.epgGridInfoList.add(0, EpgModel(currentEpgList, gridFragment.firstShownTimestamp, id, { channelItem?.isLocked?:false }, channelItem?.access?:0))
                adapter.notifyItemInserted(0)
                gridFragment.currentFocusPosition++
                gridFragment.currentChannelIndex++
            }
            else
            {
                gridFragment.epgGridInfoList.add(EpgModel(currentEpgList, gridFragment.firstShownTimestamp, id, { channelItem?.isLocked?:false }, channelItem?.access?:0))
                adapter.notifyItemInserted(gridFragment.epgGridInfoList.size - 1)
            }
            // For the channel the grid opened on, the current programme becomes the selection
            // start, or index 0 if none is marked current.
            if(id == gridFragment.currentChannelId?:"")
            {
                gridFragment.currentEpgIndex = currentEpgList.indexOfFirst { item -> item.isCurrent }
                if(gridFragment.currentEpgIndex < 0)
                {
                    gridFragment.currentEpgIndex = 0
                }
            }
        }
        onLoadFinished?.invoke()
        if(gridFragment.currentEpgStartTime != null)
        {
            val startTime = gridFragment.currentEpgStartTime?:0
            // Selection runs 50 ms later on the fragment's handler, after this call returns, and
            // re-checks that currentChannelIndex still points at a non-empty row.
            gridFragment.handler.postDelayed(
            {
                if(gridFragment.currentChannelIndex >= 0 && !gridFragment.epgGridInfoList.isNullOrEmpty() && gridFragment.currentChannelIndex < gridFragment.epgGridInfoList.size && !gridFragment.epgGridInfoList[gridFragment.currentChannelIndex].epgItem.isNullOrEmpty())
                {
                    // Picks the first programme starting at or after the requested time; if none
                    // does, nothing is selected. Example: starts of 100, 200 and 300 with
                    // startTime 150 give index 1.
                    gridFragment.currentEpgIndex = gridFragment.epgGridInfoList[gridFragment.currentChannelIndex].epgItem.indexOfFirst { item -> item.start >= startTime }
                    if(gridFragment.currentEpgIndex < 0)
                    {
                        return@postDelayed
                    }
                    gridFragment.selectEpg(gridFragment.epgGridInfoList[gridFragment.currentChannelIndex].epgItem[gridFragment.currentEpgIndex])
                }
            }, 50)
        }
    }
}
