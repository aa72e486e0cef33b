/*
 * Request body that Gson writes under the annotated JSON names for old, new and repeated password;
 * by default Gson omits null values.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChangeUserPasswordRequest(@field:SerializedName("oldpass")
                                val oldPassword: String?,
                                @field:SerializedName("password")
                                val newPass: String?,
                                @field:SerializedName("repeatPassword")
                                val repratPass: String?)
