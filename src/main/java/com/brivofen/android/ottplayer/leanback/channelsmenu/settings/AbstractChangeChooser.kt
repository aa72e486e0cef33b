/*
 * Builds a credential-change panel by inflating change_pin_view into this FrameLayout, with
 * subclasses supplying the titles, the input fields, the header text and icon, the submit action
 * and the empty-field check. The init block calls these hooks while this class is being
 * constructed, so they run before any subclass property initializers. Releasing DPAD_CENTER on the
 * button submits, and pressing DPAD_DOWN is blocked while the subclass reports an empty focused
 * field.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.R

abstract class AbstractChangeChooser(context: Context) : FrameLayout(context) {

    init {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.change_pin_view, this)

        setTitles(view)
        initInputFields(view)

        val subsTitleView = view.findViewById<View>(R.id.pinViewTitle)
        subsTitleView.findViewById<TextView>(R.id.subtitle_title).text = getViewTitle()
        subsTitleView.findViewById<ImageView>(R.id.subtitle_image).setImageDrawable(getViewImage())


        // The action fires only on the release of DPAD_CENTER, so one click triggers one submit;
        // returning false leaves the button's own key handling in place.
        view.findViewById<Button>(R.id.changePinViewButton).setOnKeyListener { _, keyCode, event -> when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (event.action == KeyEvent.ACTION_UP) {
                    handleChangeButtonPressed()
                }
                false
            }
            else -> false
        }
        }
    }

    /**
     * Only the press (ACTION_DOWN) is swallowed; the matching release still goes to the normal
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Keep focus on the current field while it is still empty
        if (event != null
                && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                && event.action == KeyEvent.ACTION_DOWN
                && isPasswordFieldEmpty()) {
            return true
        }

        return super.dispatchKeyEvent(event)

    }

    abstract fun getViewTitle(): String

    abstract fun getViewImage(): Drawable?

    abstract fun setTitles(rootView: View)

    abstract fun initInputFields(rootView: View)

    abstract fun handleChangeButtonPressed()

    /**
     * Queried on every DPAD_DOWN press; true makes dispatchKeyEvent consume the key.
     */
    abstract fun isPasswordFieldEmpty(): Boolean

}
