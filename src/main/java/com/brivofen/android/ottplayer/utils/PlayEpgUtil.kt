/*
 * Starts MainActivity in one of two ways. The first is a play request for a channel, optionally at
 * an EPG start time. The second carries a menu name as the intent action. Both clear any
 * activities above an existing MainActivity.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.Intent

import com.brivofen.android.ottplayer.MainActivity

fun playEpg(context: Context, chanId: String?, start: Long? = null) {
    val intent = Intent(context, MainActivity::class.java)
    intent.type = "play_channel_intent_type"
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    intent.putExtra("selected_channel", chanId)

    // When start is null the extra is left out entirely, so the receiver can tell "no start time"
    // apart from any given value.
    if (start != null) {
        intent.putExtra("selected_epg_start", start)
    }
    context.startActivity(intent)
}

fun openMenu(context: Context, menu: String) {
    val intent = Intent(context, MainActivity::class.java)
    intent.action = menu
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    context.startActivity(intent)
}
