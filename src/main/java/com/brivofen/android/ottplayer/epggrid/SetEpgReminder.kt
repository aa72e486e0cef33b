/*
 * Mirror of ClearEpgReminder: invoking it sets the EPG's reminder flag in place and posts
 * UpdateEpgReminder on the default EventBus.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import org.greenrobot.eventbus.EventBus

class SetEpgReminder(private val currentEpg: EPG) : () -> Unit
{
    override fun invoke()
    {
        setReminder()
    }

    private fun setReminder()
    {
        currentEpg.hasReminder = true
        EventBus.getDefault().post(UpdateEpgReminder(currentEpg))
    }
}
