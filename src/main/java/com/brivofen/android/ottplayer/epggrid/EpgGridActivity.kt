/*
 * Hosts the EPG grid. It builds an EpgGridFragment, copies the channel id, EPG start time and live
 * flag from the launching intent into it before adding it, and places it in the container. Key
 * events go to that fragment first.
 */
package com.brivofen.android.ottplayer.epggrid

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.KeyEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.base.BaseActivity

class EpgGridActivity : BaseActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg)
        val fragment = EpgGridFragment()
        fragment.currentChannelId = intent.getStringExtra(CURRENT_CHANNEL_ID_KEY)
        // Missing extras fall back to start time 0 and started-from-live true.
        fragment.currentEpgStartTime = intent.getLongExtra(CURRENT_EPG_START_KEY, 0)
        fragment.isStartedFromLive = intent.getBooleanExtra(IS_STARTED_FROM_LIVE_KEY, true)
        replaceFragment(fragment)
        TraceHelper.stopTrace("Epg Grid")
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean
    {
        // commit is asynchronous, so until the transaction runs this lookup can return null, and
        // the key then gets the default handling.
        val fragment = supportFragmentManager.findFragmentById(R.id.epg_activity_container) as EpgGridFragment?
        if(fragment == null|| !fragment.dispatchKeyEvent(event))
        {
            return super.dispatchKeyEvent(event)
        }
        return true
    }

    private fun replaceFragment(fragment: Fragment)
    {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.epg_activity_container, fragment)
        transaction.commit()
    }
}
