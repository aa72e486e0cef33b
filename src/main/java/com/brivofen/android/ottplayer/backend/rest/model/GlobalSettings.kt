/*
 * Carries both the locked PIN and the default PIN; either may be null when its field is absent.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class GlobalSettings(@field:SerializedName("lockedPIN")
                     val settingsPin: String?, @field:SerializedName("defaultPIN")
                     val defaultPin: String?)
