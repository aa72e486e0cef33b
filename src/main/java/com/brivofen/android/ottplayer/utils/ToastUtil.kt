/*
 * Shows rate-limited styled toasts and a small dialog at the bottom start of the screen that
 * collects a channel number typed on number keys. The dialog and the digits typed so far live in
 * this object: showRectangularDialogChangingText creates and shows the dialog seeded with its
 * message, the key listener appends digits, and dismissDialog clears both. The channelDialog
 * fields set the dialog's offset and size in pixels.
 */
package com.brivofen.android.ottplayer.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import android.view.Gravity
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.brivofen.android.ottplayer.MainActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.muddzdev.styleabletoastlibrary.StyleableToast

object ToastUtil {
    var channelMenuNumberDialog: AlertDialog? = null
    var toastTimestamp: Long = 0
    var toastDuration: Int = 2000

    /**
     * Toasts within toastDuration ms of the last shown one are dropped, not queued. An iconID of
     * NO_ICON_ID means no icon.
     */
    fun showStyledToastMessage(context: Context, message: String ,iconID :Int = MainActivity.NO_ICON_ID) {
        // With toastDuration 2000 and the last toast at 10000 ms, a call at 11500 is dropped and
        // one at 12001 is shown.
        if (System.currentTimeMillis() - toastTimestamp > toastDuration) {
            // Only shown toasts move the timestamp, so dropped calls do not extend the quiet
            // period.
            toastTimestamp = System.currentTimeMillis()

            val styleableTtoast = StyleableToast.Builder(context)
                .backgroundColor(ContextCompat.getColor(context, R.color.channel_picker_grey))
                    .textBold()
                    .textColor(Color.WHITE)
                    .cornerRadius(10)
                    .text(message)

            if(iconID != MainActivity.NO_ICON_ID){
                styleableTtoast.iconEnd(iconID)
            }

            styleableTtoast.show()
        }
    }

    var channelDialogX:Int = 100
    var channelDialogY:Int = 40
    var channelDialogHeight:Int = 100
    var channelDialogWidth:Int = 280
    var selectedChannelNumber:String = ""

    fun showRectangularDialogChangingText(message: String, context: Context) {
        selectedChannelNumber = message
        channelMenuNumberDialog = AlertDialog.Builder(context)
                .setMessage(message).create()

        // Window changes happen before show(), because requestWindowFeature cannot be called once
        // content has been added.
        modifyAlertDialogLayout(context, channelMenuNumberDialog)

        channelMenuNumberDialog?.setOnKeyListener { dialog, keyCode, keyEvent ->
            if(keyEvent.action == KeyEvent.ACTION_UP) {
                // Digits count only on key up and only while fewer than MAX_NUMBERS_CHANNEL_LIST
                // characters are held; with "12" typed, pressing 5 shows "125".
                if (DPadKeyHelper.isNumberKeyEvent(keyCode) && selectedChannelNumber.length < MainActivity.MAX_NUMBERS_CHANNEL_LIST) {
                    // Subtracting KEYCODE_0 yields the typed digit
                    val newNumber = (keyCode - KeyEvent.KEYCODE_0).toString()
                    selectedChannelNumber += newNumber
                    channelMenuNumberDialog?.setMessage(selectedChannelNumber)
                }
            }
            // Returning false leaves the key event unconsumed, so the dialog's normal key handling
            // still runs.
            false
        }
        channelMenuNumberDialog?.show()
        // Sized after show() to the fixed width and height in pixels.
        channelMenuNumberDialog?.window?.setLayout(channelDialogWidth, channelDialogHeight)
        // The message TextView is looked up only now, after show() has created the dialog's
        // content.
        modifyAlertDialogTextView(channelMenuNumberDialog)


    }

    /**
     * Anchors the window to the start and bottom edges, offset by channelDialogX and
     * channelDialogY, without dimming what lies behind it.
     */
    private fun modifyAlertDialogLayout(context: Context, channelMenuNumberDialog: AlertDialog?) {
        val lp = channelMenuNumberDialog?.window?.attributes
        lp?.gravity = Gravity.START or Gravity.BOTTOM
        lp?.x = channelDialogX
        lp?.y = channelDialogY
        channelMenuNumberDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        channelMenuNumberDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        channelMenuNumberDialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.channel_row_background_selected)))
    }

    private fun modifyAlertDialogTextView(channelMenuNumberDialog: AlertDialog?) {
        val messageView = channelMenuNumberDialog?.findViewById<TextView>(android.R.id.message)
        messageView?.gravity = Gravity.CENTER
        messageView?.setPadding(0, 0, 0, 0)
        messageView?.textSize = 20F
        messageView?.setScroller(null)
        messageView?.setTextColor(ContextCompat.getColor(messageView.context, R.color.white))
    }

    /**
     * Clears the digits and drops the reference, so a second call finds null and dismisses
     * nothing.
     */
    fun dismissDialog() {
        selectedChannelNumber = ""
        channelMenuNumberDialog?.dismiss()
        channelMenuNumberDialog = null
    }
}
