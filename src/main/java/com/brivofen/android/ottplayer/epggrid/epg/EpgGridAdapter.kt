/*
 * Creates one EpgGridViewHolder per channel row from item_epg. All the rows it creates share the
 * adapter's single RecycledViewPool, so a programme cell that scrolls out of one row's horizontal
 * list can be reused by another row instead of being inflated again.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

class EpgGridAdapter(data: List<EpgModel>) : BaseEpgGridAdapter<EpgModel>(data) {

    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<EpgModel> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg, parent, false)
        return EpgGridViewHolder(view).apply {
            setViewPool(viewPool)
        }
    }

}
