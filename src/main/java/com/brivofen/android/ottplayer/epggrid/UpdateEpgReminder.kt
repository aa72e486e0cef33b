/*
 * EventBus event carrying an EPG whose reminder flag just changed.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class UpdateEpgReminder(val epg: EPG)
