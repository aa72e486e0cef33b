package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategory

/**
 * A channel category with the key it is listed under as its id. The id is a numeric string.
 */
class ChannelCategoryWrapper() {
    var categoryId: String = ""
    var name: String? = null

    constructor(category: ChannelCategory?, key: String) : this() {
        categoryId = key
        name = category?.name
    }
}
