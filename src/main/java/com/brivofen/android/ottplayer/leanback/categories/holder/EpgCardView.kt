/*
 * Card that shows one EPG entry: a preview image, a scrolling title, the day with the start–end
 * time, a live-status label, an optional channel logo and a reminder mark. update fills all of
 * these from an EPG, using the playing entry's channel id and start to pick the label. Image URLs
 * come from ChannelController and Glide loads them, falling back to a placeholder on error. clear
 * empties the three image views.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import android.content.Context
import androidx.leanback.widget.BaseCardView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.utils.getLiveStatusDrawable

open class EpgCardView(context: Context): BaseCardView(context) {

    private var mainImageView: ImageView? = null
    private var timeLabelIv: ImageView? = null
    private var channelLogo: ImageView? = null
    private var reminderView:View? = null

    var contentField: ViewGroup? = null
        private set

    private var rootView: ViewGroup? = null

    var titleView: TextView? = null
        private set

    var contentView: TextView? = null
        private set

    private var searchIcon: ImageView? = null

    init {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.epg_card_layout, this, true)
        setFocusable(true)

        mainImageView = findViewById(R.id.main_image)
        timeLabelIv = findViewById(R.id.epg_channel_label)
        channelLogo = findViewById(R.id.channel_logo)
        searchIcon = findViewById(R.id.search_icon)

        titleView = findViewById(R.id.title_text)
        contentView = findViewById(R.id.content_text)
        contentField = findViewById(R.id.info_field)
        rootView = findViewById(R.id.cardContainer)
        reminderView = findViewById(com.brivofen.android.ottplayer.whitelabel.R.id.reminderImageView)
    }

    fun setReminderViewVisibility(visibility: Int) {
        reminderView?.visibility = visibility
    }

    /**
     * Overrides View.getRootView to return the inner card container, so callers of getRootView on
     * this card get that layout instead of the window root.
     */
    override fun getRootView(): ViewGroup? {
        return rootView
    }

    fun updateSearchIconVisibility(visible:Boolean) {
        searchIcon?.visibility = if(visible) View.VISIBLE else View.GONE
    }

    fun update(model: EPG?, currentEpgChannelId: String?, currentEpgStart:Long, isWithLogos:Boolean) {
        // A null model leaves every field of the card as it was.
        if(model == null) {
            return
        }

        // The image choice relies on the entry's own isCurrent flag, while the time label below
        // compares start times instead.
        updateMainImage(model.isCurrent, model.chan_id, model.start)
        titleView?.text = model.title
        titleView?.ellipsize = TextUtils.TruncateAt.MARQUEE
        titleView?.isSingleLine = true
        titleView?.setMarqueeRepeatLimit(5)
        // A marquee scrolls only while its TextView is selected, so the card's selection state is
        // copied here at bind time.
        titleView?.isSelected = isSelected
        updateTime(model.start, model.stop)
        updateTimeLabel(model, currentEpgChannelId, currentEpgStart)

        updateChannelLogo(isWithLogos, ChannelController.getChannelItemByID(model.chan_id))
        reminderView?.visibility = if(model.isHasReminder) View.VISIBLE else View.GONE

    }

    private fun updateChannelLogo(isWithLogo:Boolean?, channelItem:ChannelItem?) {
        // A null flag counts as showing the logo. When no channel matches, the logo stays visible
        // but its image is not reloaded.
        if(isWithLogo == null || isWithLogo) {
            channelLogo?.visibility = View.VISIBLE
            channelItem?.let {
                channelLogo?.let { it1 -> ThumbnailLoadingHelper.loadLeftLogo(it1, it.images) }
            }
        } else {
            channelLogo?.visibility = View.GONE
        }
    }

    private fun updateTimeLabel(epg: EPG, currentEpgChannelId:String?, currentEpgStart:Long){
        // The label is hidden when either channel id is null or empty.
        if(TextUtils.isEmpty(currentEpgChannelId) || TextUtils.isEmpty(epg.chan_id)) {
            timeLabelIv?.visibility = View.GONE
            return
        }

        val epgStart = epg.start
        // An entry counts as current only when its start equals currentEpgStart exactly; the channel
        // id is not compared.
        val isCurrent = epgStart != null && epgStart == currentEpgStart
        // The label is hidden when getLiveStatusDrawable returns null, and its image is set only
        // when a drawable exists.
        val timeLabelDrawable = getLiveStatusDrawable(epg, context, isCurrent)
        timeLabelIv?.visibility = if(timeLabelDrawable!=null) View.VISIBLE else View.GONE

        if(timeLabelDrawable!=null)
            timeLabelIv?.setImageDrawable(timeLabelDrawable)
    }

    private fun updateTime(start:Long?, stop:Long?){

        // If either bound is missing, the content text keeps its previous value.
        if(start == null || stop == null) return

        // EPG times are in seconds; for example, a start of 3600 becomes 3600000 ms for the
        // formatters.
        val start_time_mills: Long = start * 1000
        val dayFormat = FormatterHelper.getDayMonthFormat(start_time_mills)
        val starttime = TimeUtil.formatDateHHmm(start_time_mills)

        val stop_time_mills: Long = stop * 1000
        val endtime = TimeUtil.formatDateHHmm(stop_time_mills)

        // duration_format receives the start time and then the end time, and updateContentView
        // joins the result to the day as "day, range".
        val timeString = String.format(context.getString(R.string.duration_format), starttime, endtime)
        updateContentView(dayFormat, timeString)
    }

    private fun updateContentView(date:String, duration:String) {
        val content = String.format("%s, %s", date, duration)
        contentView?.text = content
    }

    private fun updateMainImage(current: Boolean, chanId: String?, start:Long?) {

        // An entry that starts after the current server time in seconds shows card_next and
        // triggers no network load. For example, start 1000 with now at 900 shows card_next.
        if (start != null && start > ServerTimeHelper.getCurrentTimeInSecconds()) {
            val errorDrawable = resources.getDrawable(R.drawable.card_next, null)
            mainImageView?.setImageDrawable(errorDrawable)
        } else {
            // A live entry asks for a thumbnail at the current moment, converting server
            // milliseconds to seconds by dividing by 1000. Other entries use their own start time.
            val url = if (current) ChannelController.getThumbForLive(chanId,
                    ServerTimeHelper.getCurrentSofiaTime() / 1000)
            else ChannelController.getThumbForVod(chanId, start)

            val errorDrawable = resources.getDrawable(R.drawable.no_info, null)
            Glide.with(context)
                    .load(url)
                    .apply(RequestOptions.errorOf(errorDrawable))
                    .into(mainImageView!!)
        }
    }

    /**
     * Only the three image views are cleared. Texts, the label's visibility and the reminder's
     * visibility keep their last values until the next update.
     */
    fun clear(){
        mainImageView?.setImageDrawable(null)
        channelLogo?.setImageDrawable(null)
        timeLabelIv?.setImageDrawable(null)
    }
}
