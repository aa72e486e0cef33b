/*
 * Holds one EPG entry's stored fields plus a mutable reminder flag.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class EpgDbModel(val stop: Long,
                 val majorCategory: String?,
                 val title: String?,
                 val start: Long?,
                 val channelName: String?,
                 val channelId: String?,
                 val subtitle: String?,
                 val valid: Long,
                 val categoties: List<String>?) {

    /**
     * Not a constructor parameter, so it starts false and is set later.
     */
    var hasReminder: Boolean = false
}
