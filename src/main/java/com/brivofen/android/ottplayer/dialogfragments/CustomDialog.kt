/*
 * Shows a two-button confirmation dialog and picks its layout from a boolean argument. Button
 * clicks go to callbacks supplied by the caller, and each callback receives the dialog itself. OK
 * only runs the positive callback, so closing the dialog afterwards is up to that callback.
 * Decline runs the negative callback, or dismisses the dialog when no negative callback is set.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.brivofen.android.ottplayer.R

const val RESTORE_DIALOG = "Restore dialog"

class CustomDialog : DialogFragment() {
    var negativeClickListener: ((CustomDialog) -> Unit)? = null
    var positiveClickListener: ((CustomDialog) -> Unit)? = null
    var dismissOnDenyOrLogout = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing arguments bundle gives null and a missing key gives false, so both fall
        // through to the default layout.
        val view = when (arguments?.getBoolean(RESTORE_DIALOG)) {
            true -> inflater.inflate(R.layout.custom_restore_settings_dialog, container, false)
            else -> inflater.inflate(R.layout.custom_lauout_dialog, container, false)
        }
        init(view)
        return view
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Unless this flag was set before the dialog closed, every dismissal sends a synthetic
        // back key-up to the host activity.
        if (!dismissOnDenyOrLogout) {
            val backButton = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
            activity.dispatchKeyEvent(backButton)
        }
    }

    private fun init(dialog: View) {
        val okButton = dialog.findViewById<Button>(R.id.logout_btn_ok)
        val declineButton = dialog.findViewById<Button>(R.id.logout_btn_exit)
        //Exit is focused by default.
        declineButton.requestFocus()
        declineButton.setOnClickListener { dismiss() }
        okButton.setOnClickListener {
            positiveClickListener?.invoke(this@CustomDialog)
        }
        // Without a negative listener, decline just closes the dialog.
        declineButton.setOnClickListener {
            negativeClickListener?.invoke(this@CustomDialog) ?: dismiss()
        }
    }
}
