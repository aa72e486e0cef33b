/*
 * Base URL and three image path strings. Gson can leave these non-null properties null when a JSON
 * field is missing.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class Images(@SerializedName("baseURL") var baseURL: String,
             @SerializedName("png350White") var png350White: String,
             @SerializedName("png350LeftWhite") var png350LeftWhite: String,
             @SerializedName("png700White") var png700White: String)
