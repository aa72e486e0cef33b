/*
 * Flashes a play or pause icon over the player. Each public call swaps in the drawable and resets
 * the icon to a tenth of its size at full opacity. It then grows the icon to full size while
 * fading it to 20% over 500 ms, and hides the view at the end.
 */
package com.brivofen.android.ottplayer.leanback.miniepg

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.brivofen.android.ottplayer.R
import android.widget.ImageView

class CustomPauseView(context: Context): FrameLayout(context){

    init {
        LayoutInflater.from(context).inflate(R.layout.item_play, this, true)
        visibility = View.GONE
    }

    /**
     * Initialized after the init block, so the layout is already inflated when findViewById runs.
     */
    private val playImageView: ImageView = findViewById(R.id.playImageView)

    fun showPauseAnimation(){
        prepareForAnimation(context.getDrawable(R.drawable.pause_big))
        animateShow()

    }

    fun showPlayAnimation(){
        prepareForAnimation(context.getDrawable(R.drawable.play_big))
        animateShow()
    }

    private fun prepareForAnimation(drawable: Drawable?){
        visibility = View.VISIBLE
        playImageView.scaleX = 0.1f
        playImageView.scaleY = 0.1f
        playImageView.setImageDrawable(drawable)
        playImageView.alpha = 1f
    }

    private fun animateShow(){
        with(ViewCompat.animate(playImageView)){
            scaleX(1f)
            scaleY(1f)
            alpha(.2f)
            withEndAction {
                // Hides this whole view, not the image, because the animator has no visibility
                // property.
                visibility = View.GONE
            }
            setDuration(500L)
        }
    }
}
