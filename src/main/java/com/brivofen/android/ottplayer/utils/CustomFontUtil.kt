/*
 * Replaces a TextView's typeface with a bundled Montserrat face, fetched through FontCache. The
 * bold file is used when the view's current typeface is bold, and the regular file otherwise.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

object CustomFontUtil {
    private val FONT_MONTSERRAT_REGULAR = "Montserrat-Regular.ttf"
    private val FONT_MONTSERRAT_BOLD = "Montserrat-Bold.ttf"

    fun applyCustomFont(customTextView: TextView, context: Context, typeface: Typeface?) {
        customTextView.typeface = selectTypeface(context, typeface)
    }

    private fun selectTypeface(context: Context,
                               currentTypeface: Typeface?): Typeface = when (currentTypeface != null && currentTypeface.isBold) {
        true -> {
            FontCache.getTypeface(context, FONT_MONTSERRAT_BOLD)
        }
        false -> {
            FontCache.getTypeface(context, FONT_MONTSERRAT_REGULAR)
        }
    }
}
