/*
 * Carries the locked PIN from per-channel settings; it may be null.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class GlobalChannelSettings(@field:SerializedName("lockedPIN")
                            val settingsPin: String?)
