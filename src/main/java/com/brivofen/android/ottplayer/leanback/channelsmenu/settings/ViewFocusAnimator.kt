package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.view.View

private const val FOCUSED_SCALE = 1.1f
private const val NOT_FOCUSED_SCALE = 1f
private const val SCALE_DURATION_MS = 150L

/**
 * Enlarges the given view while it has focus and shrinks it back when focus leaves.
 */
class ViewFocusAnimator(private val view: View) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val scale = if (hasFocus) FOCUSED_SCALE else NOT_FOCUSED_SCALE
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(SCALE_DURATION_MS)
                .start()
    }
}
