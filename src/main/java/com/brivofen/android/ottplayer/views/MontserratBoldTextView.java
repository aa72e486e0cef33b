/*
 * Applies the MONTSERRAT_BOLD typeface from FontManager in each constructor of an
 * AppCompatTextView.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.brivofen.android.ottplayer.managers.FontManager;

@Deprecated
public class MontserratBoldTextView extends AppCompatTextView {

    public MontserratBoldTextView(Context context) {
        super(context);
        initTypeface(context);
    }

    public MontserratBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public MontserratBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeface(context);
    }

    /**
     * FontManager builds a new Typeface for MONTSERRAT_BOLD on each call, so every view created
     * reads the font asset again. This method is called from the constructors, so an override runs
     * before subclass fields are initialized.
     */
    protected void initTypeface(Context context) {
        Typeface typeface = FontManager.getInstance(context).getFont(FontManager.FontType.MONTSERRAT_BOLD);
        setTypeface(typeface);
    }
}
