/*
 * Leanback header item extended with a category code, a position and an optional subcategory list,
 * carried beside its id and name.
 */
package com.brivofen.android.ottplayer.leanback.categories.header

import androidx.leanback.widget.HeaderItem
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory

class CategoriesItem(
        itemId: Long,
        name: String?,
        val category: Int,
        val position:Int,
        val subcategories: List<Subcategory>?
        ):HeaderItem(itemId, name)
