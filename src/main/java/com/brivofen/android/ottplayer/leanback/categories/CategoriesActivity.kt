/*
 * Leanback activity that shows CategoriesBrowseFragment in its container. It copies an optional
 * channel id and EPG start time from the intent extras into public fields. The Menu, Info and
 * yellow keys close it. Every finish posts a CloseMenuEvent on the default EventBus.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.KeyEvent

import com.brivofen.android.ottplayer.CloseMenuEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity

import org.greenrobot.eventbus.EventBus

class CategoriesActivity : LeanbackActivity() {

    /**
     * Null when the extras carry no "selected_channel".
     */
    var currentEpgChannelId: String? = null

    /**
     * Stays 0 when there are no extras; a bundle without the key also yields 0.
     */
    var currentEpgStart: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)

        if (intent != null && intent.extras != null) {
            val bundle = intent.extras
            if (bundle != null && !bundle.isEmpty) {
                currentEpgChannelId = bundle.getString("selected_channel")
                currentEpgStart = bundle.getLong("selected_epg_start")
            }
        }

        // Added on every onCreate, including after recreation.
        replaceFragment(CategoriesBrowseFragment())
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            when (event.keyCode) {
                // The key is consumed on both down and up, so neither reaches the base class, but
                // only the up closes the screen.
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_PROG_YELLOW -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        finish()
                    }
                    return true
                }
                else -> return super.dispatchKeyEvent(event)
            }
        }

        // A null event is reported as unhandled.
        return false
    }

    /**
     * Every way the menu finishes itself tells the player that a menu has just closed.
     */
    override fun finish() {
        super.finish()
        EventBus.getDefault().post(CloseMenuEvent())
    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.categories_activity_container, fragment)
        // commit() schedules the replacement; it is not applied at once.
        transaction.commit()
    }
}
