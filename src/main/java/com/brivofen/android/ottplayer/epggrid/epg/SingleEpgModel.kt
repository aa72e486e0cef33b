/*
 * Wraps one EPG programme as the item for one cell.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class SingleEpgModel(val epg: EPG)
