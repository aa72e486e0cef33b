/*
 * Generic RecyclerView adapter over a fixed list. It binds each holder to the item at its position
 * and calls onUnbind when a holder's view leaves the window.
 */
package com.brivofen.android.ottplayer.epggrid

import androidx.recyclerview.widget.RecyclerView

abstract class BaseEpgGridAdapter<M> constructor(data: List<M>) : RecyclerView.Adapter<BaseViewHolder<in M>>()
{
    val data: List<M> = data

    override fun onBindViewHolder(holder: BaseViewHolder<in M>, position: Int)
    {
        holder.onBind(data[position])
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder<in M>)
    {
        super.onViewDetachedFromWindow(holder)
        holder.onUnbind()
    }

    override fun getItemCount(): Int
    {
        return data.size
    }
}
