/*
 * Turns the shared change panel into a user-password form: it relabels the three fields, shows
 * their text through the project's PasswordTransformationMethod, and sends them to
 * MHApi.changeUserPassword when the button is released. On success it shows a toast, overwrites
 * the stored login_token and closes GlobalSettingsActivity when that is the host. On failure it
 * shows a toast for two known server subcodes. Moving down from a focused empty field is blocked,
 * and a toast names that field.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.backend.service.SubCodeException
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.PasswordTransformationMethod
import com.brivofen.android.ottplayer.utils.ToastUtil

import retrofit2.Call

class ChangeUserPasswordView(context: Context) : AbstractChangeChooser(context) {

    var oldPassEditText: EditText? = null
    var newPassEditText: EditText? = null
    var repeatPassEditText: EditText? = null


    override fun getViewTitle(): String {
        return resources.getString(R.string.settings_pin_title)
    }

    override fun getViewImage(): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_password_focus)
    }

    override fun setTitles(rootView: View) {
        val spannable = SpannableStringBuilder()
        spannable.append(resources.getString(R.string.account_pass_change_info))
        // The length is taken before the line breaks are appended, so the size span covers only
        // the info text; if the info text is 20 chars, the span is 0 to 20.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the later breaks and the upper-cased title at the default
        // size.
        val end = spannable.length

        spannable.append("\n \n ")
        spannable.setSpan(AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.settings_password_info_text_size)),
                0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannable.append(resources.getString(R.string.settings_title_old_pass).toUpperCase())

        rootView.findViewById<TextView>(R.id.changePinOldTitle).setText(spannable, TextView.BufferType.SPANNABLE)

        rootView.findViewById<TextView>(R.id.changePinNewTitle).text = resources.getString(R.string.settings_title_new_pass)
        rootView.findViewById<TextView>(R.id.changePinRepeatTitle).text = resources.getString(R.string.settings_title_repeat_pass)
    }

    @SuppressLint("CutPasteId")
    override fun initInputFields(rootView: View) {
        oldPassEditText = rootView.findViewById<EditText>(R.id.oldPinEditText)
        newPassEditText = rootView.findViewById<EditText>(R.id.newPinEditText)
        repeatPassEditText = rootView.findViewById<EditText>(R.id.repeatPinEditText)

        // All three fields use the plain text input class; how the typed text is displayed is left
        // to the transformation method set below.
        repeatPassEditText?.inputType = InputType.TYPE_CLASS_TEXT
        newPassEditText?.inputType = InputType.TYPE_CLASS_TEXT
        oldPassEditText?.inputType = InputType.TYPE_CLASS_TEXT

        newPassEditText?.transformationMethod = PasswordTransformationMethod()
        oldPassEditText?.transformationMethod = PasswordTransformationMethod()
        repeatPassEditText?.transformationMethod = PasswordTransformationMethod()
    }

    /**
     * No local check that the new passwords match; the server reports mismatches through the
     * subcodes handled in failure.
     */
    override fun handleChangeButtonPressed() {
        val oldPassword = oldPassEditText?.text.toString()
        val newPass = newPassEditText?.text?.toString()
        val repeatNewPass = repeatPassEditText?.text?.toString()
        val request = ChangeUserPasswordRequest(oldPassword, newPass, repeatNewPass)

        MHApi.getInstance().changeUserPassword(object : ARestService.WrapperCallback<Void> {
            override fun success(response: Void?) {
                ToastUtil.showStyledToastMessage(context, context.getString(R.string.account_pass_change_success))

                // apply writes the change asynchronously; the login_token key is replaced, not
                // removed.
                val editor: SharedPreferences.Editor = SharedPreferencesHelper.getAppPrefs().edit()
                editor.putString("login_token", "")
                editor.apply()

                // Only a GlobalSettingsActivity host is closed; with any other context the panel
                // stays open after success.
                if (context is GlobalSettingsActivity) {
                    (context as GlobalSettingsActivity).onBackPressed()
                }
            }

            // Subcodes other than these two, and exceptions that are not a SubCodeException, show
            // no message.
            override fun failure(call: Call<*>?, t: Throwable) {
                if (t is SubCodeException) {
                    when(t.subcode) {
                        200019 -> {
                            ToastUtil.showStyledToastMessage(context, context.getString(R.string.old_pass_dont_match))
                        }
                        200003 -> {
                            ToastUtil.showStyledToastMessage(context, context.getString(R.string.passwords_dont_match))
                        }
                    }
                }
            }
        }, request)
    }

    /**
     * The fields are looked up by id on each call. The result is true only when one of the three
     * fields both has focus and is empty, and each such call also shows a toast, so every blocked
     * DPAD_DOWN press shows one.
     */
    override fun isPasswordFieldEmpty(): Boolean {

        val isPassEditTextEmpty = (findViewById<EditText>(R.id.oldPinEditText)?.isFocused == true && findViewById<EditText>(R.id.oldPinEditText)?.text?.length == 0)
                || (findViewById<EditText>(R.id.newPinEditText)?.isFocused == true && findViewById<EditText>(R.id.newPinEditText)?.text?.length == 0)
                || (findViewById<EditText>(R.id.repeatPinEditText)?.isFocused == true && findViewById<EditText>(R.id.repeatPinEditText)?.text?.length == 0)
        if (isPassEditTextEmpty) {
            showPasswordToast()
        }
        return isPassEditTextEmpty

    }

    /**
     * The message matches the focused field, checked in the order old, new, repeat; the generic
     * prompt is used only when none of them has focus.
     */
    private fun showPasswordToast() {
        val toastMessageId = if (findViewById<EditText>(R.id.oldPinEditText)?.isFocused == true) {
            R.string.settings_toast_old_pass
        } else if (findViewById<EditText>(R.id.newPinEditText)?.isFocused == true) {
            R.string.settings_toast_new_pass
        } else if (findViewById<EditText>(R.id.repeatPinEditText)?.isFocused == true) {
            R.string.settings_toast_repeat_pass
        } else {
            R.string.please_eneter_pass
        }

        ToastUtil.showStyledToastMessage(context, resources.getString(toastMessageId), -1)
    }
}
