/*
 * Carries a channel row's programmes, start time and access; gridVisibleIsLocked caches the last
 * isLocked result.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class EpgModel(val epgItem: MutableList<EPG>, var startTime: Long,
               val chanId: String, var isLocked: () -> Boolean, var access: Int) {

    var gridVisibleIsLocked = isLocked.invoke()
}
