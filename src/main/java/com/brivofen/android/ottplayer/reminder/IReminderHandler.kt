/*
 * Callback through which a due program reminder reaches its registered listener.
 */
package com.brivofen.android.ottplayer.reminder

import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel

interface IReminderHandler {
    fun onEpgStartSoon(reminder: ReminderModel, minutesToStart: Long)
}
