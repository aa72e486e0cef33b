/*
 * Shows one channel's programme guide as rows grouped by day, and slides the panel in and out.
 * loadData starts the flow only from CLOSED: it queries the database, groups the results on a
 * background task, builds rows from the groups, selects a row and starts the slide-in.
 * fragmentState is shared by the animation listeners, the row selection listener, onStop and the
 * load, slide-in and slide-out guards. It passes through OPENING, OPEN, BROWSING, CLOSING and
 * CLOSED, and each entry point acts only in the state it expects.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.os.Process
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.utils.FragmentState
import com.brivofen.android.ottplayer.utils.TimeUtil

import java.text.DateFormat

class ChannelListEpgFragment : AbstractEpgRowFragment() {

    private var animationSlideIn: Animation? = null
    private var animationSlideOut: Animation? = null
    /**
     * Start time of the programme now playing. It is passed to createRow for every row.
     */
    var currentPlayingEpgStartTime: Long = 0

    /**
     * Assigned only inside the database callback, so onStop checks isInitialized before using it.
     */
    private lateinit var loadDataAsyncTask: AsyncTask<String, Void, HashMap<Long, ArrayList<EPG>>>
    /**
     * Called with true and the channel id when row 0 is selected, and with false and an empty
     * string when a later row is selected.
     */
    var toggleBadgeDrawableListener: ((Boolean, String) -> Unit)? = null
    var selectedChannelId = ""
    var fragmentState = FragmentState.CLOSED

    /**
     * Holds the first item of each row that was built. Selecting any of these puts the state back
     * to OPEN rather than BROWSING.
     */
    private var firstItemList = ArrayList<EPG>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // fillAfter keeps each animation's final position on the view after it ends, so the panel
        // stays visible or hidden.
        animationSlideIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_right)
        animationSlideIn?.isFillEnabled = true
        animationSlideIn?.fillAfter = true
        animationSlideIn?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            // Only when the slide-in has finished does the panel count as OPEN. It then takes
            // focus and selects row 1.
            override fun onAnimationEnd(animation: Animation?) {
                fragmentState = FragmentState.OPEN
                view?.requestFocus()
                setSelectedPosition(1, false)
            }

            override fun onAnimationStart(animation: Animation?) {
                fragmentState = FragmentState.OPENING
            }
        })

        animationSlideOut = AnimationUtils.loadAnimation(activity, R.anim.exit_right_to_left)
        animationSlideOut?.isFillEnabled = true
        animationSlideOut?.fillAfter = true
        animationSlideOut?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) { }

            override fun onAnimationEnd(animation: Animation?) {
                fragmentState = FragmentState.CLOSED
            }

            override fun onAnimationStart(animation: Animation?) {
                fragmentState = FragmentState.CLOSING
            }
        })
    }

    @SuppressLint("StaticFieldLeak")
    private fun onLoadFromDBFinished(selectedChannelId: String) {

        // Asks for the channel's programmes, sorted descending, relative to the current server
        // time in seconds. The callback's result is mapped and grouped off the main thread.
        DBManager.getInstance(requireContext()).getSortedEpgsDesc(selectedChannelId, ServerTimeHelper.getCurrentTimeInSecconds()) {

            loadDataAsyncTask = object : AsyncTask<String, Void, HashMap<Long, ArrayList<EPG>>>() {

                override fun doInBackground(vararg params: String?): HashMap<Long, ArrayList<EPG>> {
                    Process.setThreadPriority(2)

                    val epg = it.mapEpgDbModel()

                    val dateEpgMap = HashMap<Long, ArrayList<EPG>>()

                    val dateFormat = DateFormat.getInstance()

                    for (currentEpg in epg) {
                        // After cancellation the loop keeps iterating but adds nothing.
                        // onPostExecute also ignores the result.
                        if (isCancelled) {
                            continue
                        }

                        // Upcoming programmes are collected under key 0
                        if (ServerTimeHelper.getCurrentTime(
                                dateFormat
                            ) < currentEpg.start * 1000
                        ) {
                            if (!dateEpgMap.containsKey(0)) {
                                dateEpgMap[0] = ArrayList()
                            }
                            dateEpgMap[0]?.add(currentEpg)
                            continue
                        }

                        // Programme starts are in seconds, so dividing by 86400 gives a UTC day
                        // index. For example, start 176400 gives day 2, and its title is formatted
                        // from 172800000 ms.
                        val day = currentEpg.start / 86400
                        val dateTitle = TimeUtil.getDayDateMonth(context!!, day * 86400 * 1000)
                        val epg_date = FormatterHelper.getDayMonthFormat(currentEpg.start * 1000)
                        if (!dateEpgMap.containsKey(day)) {
                            dateEpgMap[day] = ArrayList()
                        }
                        if (dateEpgMap.isEmpty()) {
                            dateEpgMap[day]?.add(currentEpg)
                        } else {
                            // When the formatted title of the UTC day does not contain the
                            // programme's own day-month text, it goes under the next day's key
                            // instead, whose list is made if that day has none yet.
                            if (!dateTitle.contains(epg_date, true)) {
                                // For example, a programme whose day-month text, formatted from
                                // its start, falls on the following date is filed under day 3
                                // instead of day 2. The list created for day 2 may then stay
                                // empty, and createSingleRow skips empty lists.
                                dateEpgMap.getOrPut(day + 1) { ArrayList() }.add(currentEpg)
                            } else {
                                dateEpgMap[day]?.add(currentEpg)
                            }
                        }
                    }
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

                    return dateEpgMap
                }

                override fun onPostExecute(result: HashMap<Long, ArrayList<EPG>>) {
                    if (isCancelled) {
                        return
                    }

                    // The future row's title uses the device clock, not server time. It contains
                    // the future label, which is how createSingleRow recognises the row and sorts
                    // it oldest-first.
                    val today = getString(R.string.today)
                    val currentTime = System.currentTimeMillis()
                    val currentDateString = FormatterHelper.getDayMonthFormat(currentTime)
                    var dateTitle = "$today, $currentDateString (${getString(R.string.fututre_epg).toLowerCase()})"

                    createRows(dateTitle, result)

                    setSelectedPosition(1, false)

                    (activity as ChannelsMenuActivity).hideChannelsMenu(selectedChannelId)

                    // Animates only if the state is still OPENING, that is, it was not reset by
                    // onStop in the meantime.
                    slideInView()
                }
            }.execute()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // The fallback margins of 70 and 20 apply only when the view is null. In that case the
        // params are never attached anyway.
        layoutParams.marginStart =
            view?.resources?.getDimensionPixelSize(R.dimen.epg_row_fragment_start_margin) ?: 70

        layoutParams.topMargin =
            view?.resources?.getDimensionPixelSize(R.dimen.epg_row_fragment_top_margin) ?: 20

        view?.layoutParams = layoutParams

        verticalGridView?.setSelectedPosition(0)
        verticalGridView?.requestFocus()

        mainFragmentRowsAdapter.setOnItemViewSelectedListener(object : OnItemViewSelectedListener {
            override fun onItemSelected(
                itemViewHolder: Presenter.ViewHolder?,
                selectedItem: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Row?
            ) {
                // Any selection counts as BROWSING unless its start time matches a row's first
                // item. This means slideOut works only while a row's first item is selected.
                fragmentState = FragmentState.BROWSING

                if (null != selectedItem) {
                    firstItemList.forEach { epg ->
                        if ((selectedItem as EPG).start == epg.start) {
                            fragmentState = FragmentState.OPEN
                        }
                    }

                    if (selectedPosition == 0) {
                        toggleBadgeDrawableListener?.invoke(true, selectedChannelId)
                    } else if  (selectedPosition > 0) {
                        toggleBadgeDrawableListener?.invoke(false, "")
                    }
                }
            }

        })

        return view
    }

    override fun onStop() {
        if (this::loadDataAsyncTask.isInitialized) {
            // A load cut short here never opens the panel, so it is closed again for the next
            // loadData.
            if (loadDataAsyncTask.status != AsyncTask.Status.FINISHED) {
                fragmentState = FragmentState.CLOSED
            }
            // Cancels with interrupt even when the task has already finished. That has no effect
            // on a finished task.
            loadDataAsyncTask.cancel(true)
        }
        super.onStop()
    }

    /**
     * Rebuilds every row from scratch. The future row comes first, then the day rows in descending
     * key order, so the newest day is shown first. Note that key 0 is removed from the caller's
     * map.
     */
    internal fun createRows(nextTitle: String, dateEpgMap: HashMap<Long, ArrayList<EPG>>) {
        mRowsAdapter.clear()
        firstItemList.clear()

        val context = context

        if (null != context) {
            val futureEpg = dateEpgMap[0]
            // An absent or empty future list produces no row, because createSingleRow returns
            // early.
            createSingleRow(nextTitle, futureEpg ?: ArrayList())

            dateEpgMap.remove(0)

            val dates = dateEpgMap.keys
            dates.sortedDescending().forEach {
                // Day keys are turned back into milliseconds at UTC midnight for the row title.
                // For example, key 19500 becomes 1684800000000.
                val title = TimeUtil.getDayDateMonth(context, it * 86400 * 1000)
                val epgsByDate = dateEpgMap[it] ?: ArrayList()

                createSingleRow(title, epgsByDate)
            }
        }
    }

    private fun createSingleRow(title: String, epgList: ArrayList<EPG>) {
        val context = context

        if (null != context) {
            // Future programmes are sorted soonest first. Past days are sorted latest first, so
            // each row's first item is the one closest to now.
            val sortedList = if (title.contains(context.getString(R.string.fututre_epg), true)) {
                epgList.sortedBy {
                    it.start * 1000
                }
            } else {
                epgList.sortedByDescending {
                    it.start * 1000
                }
            }

            if (sortedList.isEmpty()) {
                return
            }

            val epg = sortedList.first()
            firstItemList.add(epg)

            createRow(title, sortedList.toList(), selectedChannelId, currentPlayingEpgStartTime)
        }
    }

    /**
     * Does nothing unless the panel is CLOSED. This stops a second database load while one is
     * opening or already shown.
     */
    fun loadData() {
        if (fragmentState == FragmentState.CLOSED) {
            fragmentState = FragmentState.OPENING
            onLoadFromDBFinished(selectedChannelId)
        }
    }

    /**
     * The slide-in starts only while OPENING, and the slide-out only while OPEN. A repeated call
     * during an animation is therefore ignored.
     */
    internal fun slideInView() {
        if (fragmentState == FragmentState.OPENING) {
            view?.startAnimation(animationSlideIn)
        }
    }

    fun slideOut() {
        if (fragmentState == FragmentState.OPEN) {
            view?.startAnimation(animationSlideOut)
        }
    }
}
