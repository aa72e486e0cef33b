/*
 * Shows a reminder for an upcoming program with go-to, snooze and cancel actions. newInstance puts
 * the title and the minutes left into the arguments. onCreateView wires the buttons and calls
 * update to build the message. Each button runs its optional callback and then dismisses the
 * dialog. Snooze and cancel also show a toast. Cancelling the dialog by back or outside touch runs
 * onDismissListener as well.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratStateTextView

class ReminderDialogFragment : DialogFragment() {
    var onDismissListener: (() -> Unit)? = null
    var onPlayChannelClick: (() -> Unit)? = null
    var onSnoozeClick: (() -> Unit)? = null
    /**
     * These views are kept as fields so update can set the text and focus after inflation.
     */
    private var goToButton: Button? = null
    private var snoozeButton: Button? = null
    private var messageTv: TextView? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutView = inflater.inflate(R.layout.reminder_dialog_fragment, container, false)
        goToButton = layoutView.findViewById(R.id.reminder_dialog_btn_go_to)
        snoozeButton = layoutView.findViewById(R.id.reminder_dialog_btn_snooze)
        val cancelButton = layoutView.findViewById<Button>(R.id.reminder_dialog_btn_cancel)
        messageTv = layoutView.findViewById<MontserratStateTextView>(R.id.reminder_dialog_tv_message)
        initButton(goToButton)
        initButton(snoozeButton)
        initButton(cancelButton)
        goToButton?.setOnClickListener {
            onPlayChannelClick?.invoke()
            dismiss()
        }
        snoozeButton?.setOnClickListener {
            onSnoozeClick?.invoke()
            dismiss()
            context?.let {
                ToastUtil.showStyledToastMessage(it, getString(R.string.reminer_postponed))
            }
        }
        cancelButton.setOnClickListener {
            onDismissListener?.invoke()
            dismiss()
            context?.let {
                ToastUtil.showStyledToastMessage(it, getString(R.string.reminder_removed))
            }
        }


        // With no arguments, or no minutes key, the minutes value is 0, so the "now" wording is
        // used.
        update(arguments?.getString("KEY_PROGRAM_TITLE"), arguments?.getLong("KEY_MINUTES_TO_PROGRAM_START") ?: 0L)

        return layoutView
    }

    /**
     * The cancel button calls dismiss(), which does not reach onCancel, so onDismissListener runs
     * once on either path; only the button shows the toast.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismissListener?.invoke()
    }

    private fun update(programTitle: String?, minutesToProgramStart: Long) {
        val message = when {
            // For example, 0 or -3 minutes selects the "now" message, while 15 passes "15" as the
            // second format argument.
            minutesToProgramStart <= 0 -> {
                getString(R.string.message_reminder_now, programTitle)
            }
            else -> getString(R.string.message_reminder, programTitle, minutesToProgramStart.toString())
        }

        messageTv?.text = message
        // Go-to gets the focus last, so it is the default action.
        goToButton?.requestFocus()
    }

    private fun initButton(button: Button?) {
        button?.setOnFocusChangeListener { view, hasFocus ->
            when (hasFocus) {
                true -> {
                    view.setBackgroundResource(R.drawable.login_button_active)

                }
                else -> {
                    view.setBackgroundResource(R.drawable.button_install_unactive)
                }
            }
        }
    }

    companion object {
        /**
         * Both values are stored in the arguments bundle and read back in onCreateView; the
         * callbacks must be set separately on the returned fragment.
         */
        fun newInstance(programTitle: String, minutesToProgramStart: Long): ReminderDialogFragment {
            return ReminderDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("KEY_PROGRAM_TITLE", programTitle)
                    putLong("KEY_MINUTES_TO_PROGRAM_START", minutesToProgramStart)
                }
            }
        }
    }
}
