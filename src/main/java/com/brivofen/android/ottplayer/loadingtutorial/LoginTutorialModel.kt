/*
 * Holds one tutorial as string resource ids and builds the text shown for it.
 */
package com.brivofen.android.ottplayer.loadingtutorial

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

class LoginTutorialModel(
        private val startId: Int,
        private val buttonId: Int? = null,
        private val descriptionTextId: Int? = null) {

    fun getTutorialText(context: Context): Spannable?{
        // No description means no text at all, whatever startId and buttonId hold.
        if(null == descriptionTextId){
            return null
        }

        val spannableBuilder = SpannableStringBuilder()
        // Only the start text is bold: the span covers just this appended text, and its exclusive
        // end keeps later appends plain.
        spannableBuilder.append(context.getString(startId), StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableBuilder.append(" ")
        // Without a button id, the empty string leaves two spaces between the start and the
        // description.
        spannableBuilder.append(buttonId?.let { context.getString(it) } ?: "")
        spannableBuilder.append(" ")
        spannableBuilder.append(context.getString(descriptionTextId))

        return spannableBuilder
    }

}
