package com.brivofen.android.ottplayer.leanback.miniepg;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.ThumbsBar;

/**
 * The row of seek thumbnails in the mini EPG (R.id.thumbs_row), with the hero thumbnail in the
 * middle slot. Leanback's ThumbsBar lays out and holds the bitmaps.
 */
public class CustomThumbsBar extends ThumbsBar {

    public CustomThumbsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomThumbsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
