/*
 * Custom title bar for a leanback browse screen. It inflates a layout with a title, a date, a time
 * and a search orb, and gives the framework a TitleViewAdapter so that titles set there reach
 * setTitle. updateTime starts a clock: a Timer thread fires a TimerTask every minute, and each
 * tick posts updater to a main-looper Handler, which reads server time and writes the date and
 * time texts. The clock keeps running until a caller invokes clearTimeTask.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.TitleViewAdapter
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import java.util.Timer
import java.util.TimerTask

class CategoriesTitleView : RelativeLayout, TitleViewAdapter.Provider {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
            super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    private var headerTitle: TextView? = null
    private var headerTime: TextView? = null
    private var headerDate: TextView? = null
    private var timeHandler: Handler? = null
    private var timer: Timer? = null
    /**
     * The Timer runs this task on its own thread, so the view update is posted to the main thread.
     * Each read gives a new task, since a cancelled one cannot be scheduled again.
     */
    private val timerTask get() = object : TimerTask() {
        override fun run() {
            timeHandler?.post { updater() }
        }
    }

    private var searchOrbView: SearchOrbView? = null

    init {
        init()
    }

    private fun init() {
        val view = View.inflate(context, R.layout.categories_title_view, this)

        headerTime = findViewById<TextView>(R.id.header_time)
        headerDate = findViewById<TextView>(R.id.header_date)
        headerTitle = findViewById<TextView>(R.id.header_title)

        timeHandler = Handler(Looper.getMainLooper())
        searchOrbView = view.findViewById(R.id.searchView)
        searchOrbView?.setOrbIcon(ContextCompat.getDrawable(context, R.drawable.ic_search))
        searchOrbView?.orbColor = ContextCompat.getColor(context, R.color.transparent)
    }

    fun updateTime() {
        // While the clock runs, further calls do nothing; after clearTimeTask it starts again.
        if (null == timer) {
            clearTimeTask()
            timer = Timer()
            // The zero delay makes the first tick run at once, then every 60000 ms. Because the
            // rate is fixed, ticks that fall behind run back to back to catch up.
            timer?.scheduleAtFixedRate(timerTask, 0L, 60000)
        }
    }

    fun clearTimeTask() {
        // cancel stops future ticks and purge drops cancelled tasks from the queue. Setting timer
        // to null lets the next updateTime create a fresh Timer.
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    /**
     * This field is initialised after the init block, which does not matter because only timer
     * ticks read it. The date and the time both come from one server-time reading, so they always
     * match; the date includes the day of week and is upper-cased.
     */
    private val updater: () -> Unit = {
        val currentTime = ServerTimeHelper.getCurrentTime()
        val date = FormatterHelper.formatDateDayOfWeek(currentTime).toUpperCase()
        val time = FormatterHelper.formatTime(currentTime)
        headerDate?.setText(date)
        headerTime?.setText(time)
    }

    /**
     * A null or empty title is ignored, so the previous title stays on screen.
     */
    fun setTitle(title: CharSequence?) {
        if (TextUtils.isEmpty(title))
            return
        headerTitle?.setText(title)
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return titleViewAdapter
    }

    /**
     * Leanback sets titles through this adapter. Because getSearchAffordanceView returns null, the
     * framework gets no search view from it, and the orb is driven only through
     * setSearchVisibility and setOnSearchClickListener.
     */
    private val titleViewAdapter = object : TitleViewAdapter() {
        override fun setTitle(titleText: CharSequence?) {
            this@CategoriesTitleView.setTitle(titleText)
        }

        override fun getSearchAffordanceView(): View? {
            return null
        }
    }

    fun setSearchVisibility(visibility: Int) {
        searchOrbView?.visibility = visibility
    }

    /**
     * The lambda becomes the orb's click listener, and each call replaces the previous one.
     */
    fun setOnSearchClickListener(listener: (View) -> Unit) {
        searchOrbView?.setOnClickListener(listener)
    }
}
