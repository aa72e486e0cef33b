/*
 * Thin wrapper over a map passed in by the caller, keyed by integer, holding EPG lists. put
 * replaces any earlier list for the key, and getEpgList returns null when the key is absent.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class CategoriesEpgHolder(private val epgMap:HashMap<Int, List<EPG>>) {

    fun put(key: Int, value: List<EPG>) {
        epgMap.put(key, value)
    }

    fun containsKey(key: Int): Boolean {
        return epgMap.containsKey(key)
    }

    fun getEpgList(key: Int): List<EPG>? {
        return epgMap.get(key)
    }
}
