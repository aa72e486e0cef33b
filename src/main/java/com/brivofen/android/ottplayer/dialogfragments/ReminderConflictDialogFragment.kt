/*
 * Builds a dialog that asks whether to replace a conflicting reminder. The factory function at the
 * end stores the program title in the arguments and keeps the OK callback in a field. onCreateView
 * reads the title back into the message. Confirming runs the callback, closes the dialog and shows
 * a success toast, while cancelling only closes it.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratStateTextView

/**
 * Shared key: the factory writes the title under it and onCreateView reads it back.
 */
private const val KEY_CONFLICTING_PROGRAM_TITLE = "KEY_CONFLICTING_PROGRAM_TITLE"

class ReminderConflictDialogFragment : DialogFragment() {
    internal var onOkListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.reminder_conflict_dialog_fragment, container, false)
        val okButton = contentView.findViewById<Button>(R.id.reminder_conflict_dialog_btn_yes)
        // The toast is shown only while the fragment still has a context after dismiss().
        okButton.setOnClickListener {
            onOkListener?.invoke()
            dismiss()
            context?.let {
                ToastUtil.showStyledToastMessage(it, getString(R.string.replace_reminer_success))
            }
        }
        initButton(okButton)
        val cancelButton = contentView.findViewById<Button>(R.id.reminder_conflict_dialog_btn_cancel)
        cancelButton.setOnClickListener {
            dismiss()
        }
        initButton(cancelButton)
        // Cancel takes the initial focus, so a stray confirm press does not replace the reminder.
        cancelButton.requestFocus()
        val messageTextView = contentView.findViewById<MontserratStateTextView>(R.id.reminder_conflict_dialog_tv_message)
        val args = arguments
        // Without arguments, the message keeps whatever text the layout defines.
        if (args != null) {
            messageTextView.text = getString(R.string.message_conflicting_reminder, args.getString(KEY_CONFLICTING_PROGRAM_TITLE))
        }
        return contentView
    }

    /**
     * Swaps the button background when focus enters or leaves, giving the focus highlight.
     */
    private fun initButton(button: Button) {
        button.setOnFocusChangeListener { view, hasFocus ->
            when (hasFocus) {
                true -> view.setBackgroundResource(R.drawable.login_button_active)
                else -> view.setBackgroundResource(R.drawable.button_install_unactive)
            }
        }
    }
}

/**
 * The title survives in the arguments bundle, but the callback exists only in the instance field.
 */
fun newReminderConflictDialog(conflictingProgramTitle: String, onOkListener: (() -> Unit)): ReminderConflictDialogFragment {
    return ReminderConflictDialogFragment().apply {
        arguments = Bundle().apply {
            putString(KEY_CONFLICTING_PROGRAM_TITLE, conflictingProgramTitle)
        }
        this.onOkListener = onOkListener
    }
}
