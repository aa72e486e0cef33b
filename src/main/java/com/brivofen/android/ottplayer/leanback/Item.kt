/*
 * A parcelable track entry with its display name, whether it is selected, and its group and track
 * indices.
 */
package com.brivofen.android.ottplayer.leanback

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
class Item(
    val name: String,
    val isChecked: Boolean,
    val groupIndex: Int,
    val trackIndex: Int
) : Parcelable
