package com.brivofen.android.ottplayer.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    /**
     * Keyed by file name under "fonts/" and shared by the whole process. It is not synchronized,
     * so call it from one thread.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<>();
    public static final String FONTS = "fonts/";

    /**
     * Cache the font type, so we only have to load every font only from the
     * assets folder once.
     */
    public static Typeface getTypeface(Context context, String fontname) {
        Typeface tf = fontCache.get(fontname);
        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), FONTS + fontname);
            fontCache.put(fontname, tf);
        }
        return tf;
    }
}
