/*
 * Gives Leanback's seek bar evenly spaced thumbnail positions and loads thumbnail bitmaps with
 * Glide. Only the four-argument constructor sets the context and the positions, so getThumbnail
 * needs an instance built with it.
 */
package com.brivofen.android.ottplayer.leanback.miniepg

import android.content.Context
import android.graphics.Bitmap
import androidx.leanback.widget.PlaybackSeekDataProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.brivofen.android.ottplayer.R

class CustomPlaybackSeekDataProvider() : PlaybackSeekDataProvider() {

    private lateinit var mSeekPositions: LongArray
    private lateinit var mContext: Context
    private lateinit var mVideoUrl: String

    constructor(context: Context, videoUrl: String, interval: Long, duration: Long) : this() {

        mContext = context
        mVideoUrl = videoUrl

        // Positions run from 0 up to the last multiple of interval that does not pass duration.
        // For example, duration 10000 and interval 3000 give 3 + 1 = 4 slots: 0, 3000, 6000 and
        // 9000.
        val numberOfThumbnails = (duration/interval).toInt() + 1

        // Reached only when the quotient is -2 or less. mSeekPositions then stays unset, and
        // getSeekPositions returns null.
        if (numberOfThumbnails < 0) {
            // negative division
            return
        }

        mSeekPositions = LongArray(numberOfThumbnails)
        for (i in 0 until numberOfThumbnails) {
            mSeekPositions[i] = i * interval
        }
    }

    /**
     * Null when the duration gave no positions and the constructor left them unset.
     */
    override fun getSeekPositions(): LongArray? {
        return if (::mSeekPositions.isInitialized) mSeekPositions else null
    }

    fun getThumbnail(index: Int, callback: ResultCallback?, thumbUri: String) {
        val options = RequestOptions.skipMemoryCacheOf(false).priority(Priority.IMMEDIATE).error(R.drawable.card_next)
        Glide.with(mContext)
                .asBitmap()
                .load(thumbUri)
                .apply(options)
                .into(object : SimpleTarget<Bitmap>() {
                    // Only successful loads reach the callback. The error drawable goes to
                    // onLoadFailed, which this target does not override.
                    override fun onResourceReady(resource: Bitmap?, transition: Transition<in Bitmap>?) {
                        callback?.onThumbnailLoaded(resource, index)
                    }
                });
    }

}
