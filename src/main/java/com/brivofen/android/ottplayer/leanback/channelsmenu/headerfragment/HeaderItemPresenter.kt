/*
 * Base for header presenters that dim unselected headers. Subclasses name a layout through
 * layoutId, and each created view starts at the unselected alpha. When the selection changes, the
 * alpha blends linearly up to fully opaque.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import android.view.LayoutInflater
import android.view.ViewGroup
import com.brivofen.android.ottplayer.R

abstract class HeaderItemPresenter : RowHeaderPresenter() {

    abstract val layoutId: Int


    /**
     * Loaded lazily on the first create, with 0 meaning not yet read.
     */
    private var mUnselectedAlpha: Float = 0F

    override fun onCreateViewHolder(viewGroup: ViewGroup): ViewHolder {
        if (mUnselectedAlpha == 0f) {
            // With base and pbase both 1, getFraction returns the raw fraction stored in the
            // resource.
            mUnselectedAlpha = viewGroup.resources
                    .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1)
        }
        val inflater = LayoutInflater.from(viewGroup.context)
        val v = inflater.inflate(layoutId, null)
        v.alpha = mUnselectedAlpha
        v.isFocusable = true
        return ViewHolder(v)
    }

    override fun onSelectLevelChanged(holder: RowHeaderPresenter.ViewHolder) {
        // A selectLevel of 0 gives the unselected alpha and 1 gives full opacity. For example,
        // alpha 0.5 at level 0.5 gives 0.5 + 0.5 * 0.5 = 0.75.
        holder.view.alpha = (mUnselectedAlpha + holder.selectLevel * (1f - mUnselectedAlpha))
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {

    }
}
