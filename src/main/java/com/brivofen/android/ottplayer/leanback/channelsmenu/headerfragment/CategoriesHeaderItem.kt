/*
 * A leanback HeaderItem that also keeps an imageId string beside its id and name.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.HeaderItem

class CategoriesHeaderItem(id: Long, name: String?, val imageId: String) : HeaderItem(id, name)
