/*
 * Picks the status label drawable for an EPG entry (now playing, recorded, live or next) and
 * resolves it through the given context.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.graphics.drawable.Drawable

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

fun getLiveStatusDrawable(epg: EPG?, context: Context, isCurrentPlaying: Boolean): Drawable? {
    val drawableId = when {
        epg != null -> {
            val epgStop = (epg.stop * 1000)//convert to milliseconds

            // Order matters here. The playing flag wins even for a programme that has ended. An
            // entry whose stop time has passed shows as recorded even if isCurrent is still true.
            when {
                isCurrentPlaying -> R.drawable.ic_label_now_playing
                epgStop < ServerTimeHelper.getCurrentTime() -> R.drawable.ic_label_recorded
                epg.isCurrent -> R.drawable.ic_label_live
                else -> R.drawable.ic_label_next
            }

        }
        else -> R.drawable.ic_label_next
    }

    return context.getDrawable(drawableId)
}
