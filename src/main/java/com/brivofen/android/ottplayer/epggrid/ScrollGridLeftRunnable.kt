/*
 * Runnable that posts a HorizontalScrollEvent with the negated width, the fragment's first shown
 * timestamp read at run time, and the long-scroll flag.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.epggrid.epg.HorizontalScrollEvent
import org.greenrobot.eventbus.EventBus

class ScrollGridLeftRunnable(private val width: Int, private val isLongScroll: Boolean, private val gridFragment: EpgGridFragment, private val addedPeriods: Int) : Runnable
{
    override fun run()
    {
        EventBus.getDefault().post(HorizontalScrollEvent(-width, gridFragment.firstShownTimestamp, isLongScroll))
    }
}
