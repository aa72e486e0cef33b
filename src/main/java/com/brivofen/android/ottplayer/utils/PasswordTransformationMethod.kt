package com.brivofen.android.ottplayer.utils

import android.view.View

/**
 * Masks every character at once. The platform method shows the last typed character for a moment,
 * which would reveal PIN digits on the TV screen. It stays a platform PasswordTransformationMethod,
 * so TextView still treats the field as a password field.
 */
class PasswordTransformationMethod : android.text.method.PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        return MaskedCharSequence(source)
    }

    /**
     * Reads the length from the source on every call, so text typed later is masked too.
     */
    private class MaskedCharSequence(private val source: CharSequence) : CharSequence {

        override val length: Int
            get() = source.length

        override fun get(index: Int): Char = MASK_CHAR

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
                MaskedCharSequence(source.subSequence(startIndex, endIndex))

        override fun toString(): String = MASK_CHAR.toString().repeat(length)
    }

    companion object {
        private const val MASK_CHAR = '*'
    }
}
