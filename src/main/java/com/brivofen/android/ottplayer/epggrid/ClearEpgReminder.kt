/*
 * Callable action that clears an EPG's reminder flag in place, then posts UpdateEpgReminder on the
 * default EventBus so subscribers refresh.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import org.greenrobot.eventbus.EventBus

class ClearEpgReminder(private val currentEpg: EPG) : () -> Unit
{
    override fun invoke()
    {
        clearReminder()
    }

    private fun clearReminder()
    {
        currentEpg.hasReminder = false
        EventBus.getDefault().post(UpdateEpgReminder(currentEpg))

    }
}
