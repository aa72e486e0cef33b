/*
 * A text view whose three constructors each pass itself, its context and its current typeface to
 * CustomFontUtil.applyCustomFont.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.brivofen.android.ottplayer.utils.CustomFontUtil;

public class MontserratStateTextView extends AppCompatTextView {

    public MontserratStateTextView(Context context) {
        super(context);
        // getTypeface() is read after super has applied the XML attributes and style, so the
        // typeface passed on already reflects them.
        CustomFontUtil.INSTANCE.applyCustomFont(this, context, getTypeface());
    }

    public MontserratStateTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        CustomFontUtil.INSTANCE.applyCustomFont(this, context, getTypeface());
    }

    public MontserratStateTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomFontUtil.INSTANCE.applyCustomFont(this, context, getTypeface());
    }
}
