/*
 * Holder contract: the adapter calls onBind per item and onUnbind on detach.
 */
package com.brivofen.android.ottplayer.epggrid

import androidx.recyclerview.widget.RecyclerView
import android.view.View

abstract class BaseViewHolder<M> constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    abstract fun onBind(model: M)
    abstract fun onUnbind()
}
