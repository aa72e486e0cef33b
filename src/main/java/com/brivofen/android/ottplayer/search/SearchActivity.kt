/*
 * Hosts the search screen: it builds one SearchFragment, seeds it with a programme title from the
 * launching intent when one is given, and places it in the container. Key presses are watched so
 * that left or up navigation can send focus back to that same fragment's search field.
 */
package com.brivofen.android.ottplayer.search

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.KeyEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity

class SearchActivity : LeanbackActivity() {

    var searchWord: String? = null

    val fragment = SearchFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)

        if (intent.extras != null) {
            if (getIntent().getStringExtra("epgTitle") != null) {
                // The title is wrapped in double quote characters, so a title of Evening News is
                // passed on as "Evening News" with the quotes included.
                searchWord = "\"" + getIntent().getStringExtra("epgTitle") + "\""
                val searchBundle = Bundle()
                searchBundle.putString(SEARCH_WORD, searchWord)
                fragment.arguments = searchBundle
            }
        }
        replaceFragment(fragment)
    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction =  supportFragmentManager.beginTransaction()
        transaction.replace(R.id.search_activity_container, fragment)
        transaction.commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // && binds tighter than ||. Focus returns to the search field on left when there are no
        // results, or on up when results exist. In every case the key is still passed on.
        if (DPadKeyHelper.isLeftNavigationEvent(keyCode) && !fragment.hasResults() || DPadKeyHelper.isUpNavigationEvent(keyCode) && fragment.hasResults()) {
            fragment.focusOnSearch()
        }

        return super.onKeyDown(keyCode, event)
    }
}
