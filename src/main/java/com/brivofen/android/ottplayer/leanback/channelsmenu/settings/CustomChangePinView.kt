/*
 * Provides a PIN-change form for the settings screen by filling in AbstractChangeChooser's hooks
 * for titles, input fields, title text, image, the change button and empty-field checks. The three
 * EditText fields stay null until initInputFields binds them, so the other overrides depend on it
 * having run first. Pressing change fetches the stored PIN from the server and checks the old
 * field against it and the new field against the repeat field. Only on a match does it save the
 * new PIN, push it into ChannelController and close the hosting GlobalSettingsActivity.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.PasswordTransformationMethod
import com.brivofen.android.ottplayer.utils.ToastUtil

import retrofit2.Call

class CustomChangePinView (context: Context): AbstractChangeChooser(context){

    /**
     * Bound from the layout in initInputFields and null before that; every later access goes
     * through safe calls.
     */
    var oldPinEditText: EditText? = null
    var newPinEditText: EditText? = null
    var repeatPinEditText: EditText? = null

    override fun setTitles(rootView: View) {
        rootView.findViewById<TextView>(R.id.changePinOldTitle).text = resources.getString(R.string.settings_title_old_pin)
        rootView.findViewById<TextView>(R.id.changePinNewTitle).text = resources.getString(R.string.settings_title_new_pin)
        rootView.findViewById<TextView>(R.id.changePinRepeatTitle).text = resources.getString(R.string.settings_title_repeat_pin)

    }

    override fun initInputFields(rootView: View) {
        oldPinEditText = rootView.findViewById<EditText>(R.id.oldPinEditText)
        newPinEditText = rootView.findViewById<EditText>(R.id.newPinEditText)
        repeatPinEditText = rootView.findViewById<EditText>(R.id.repeatPinEditText)

        // TYPE_NULL keeps the soft keyboard from editing these fields, so digits arrive as key
        // events, which GlobalSettingsActivity forwards to this view.
        oldPinEditText?.inputType = InputType.TYPE_NULL
        newPinEditText?.inputType = InputType.TYPE_NULL
        repeatPinEditText?.inputType = InputType.TYPE_NULL

        newPinEditText?.transformationMethod = PasswordTransformationMethod()
        oldPinEditText?.transformationMethod = PasswordTransformationMethod()
        repeatPinEditText?.transformationMethod = PasswordTransformationMethod()

        setMaxLength(oldPinEditText)
        setMaxLength(newPinEditText)
        setMaxLength(repeatPinEditText)
    }

    /**
     * Replaces the field's filters with a single LengthFilter(4), so with 1234 already entered a
     * fifth digit is dropped; this matches the exactly-4 check in isPasswordFieldEmpty.
     */
    private fun setMaxLength(textView: TextView?){
        val fArray = arrayOfNulls<InputFilter>(1)
        fArray[0] = InputFilter.LengthFilter(4)
        textView?.filters = fArray
    }

    override fun getViewTitle(): String {
        return resources.getString(R.string.settings_pin_title)
    }

    override fun getViewImage(): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_password_focus)
    }

    override fun handleChangeButtonPressed() {

        // Read once at press time, before the request, and then used for both the check and the
        // save.
        val newPinText = newPinEditText?.text.toString()

        // The current PIN is not kept locally; it is fetched on every press and compared inside
        // the success callback, so nothing is saved until the server answers.
        MHApi.getInstance().getUserPin(object: ARestService.WrapperCallback<ChannelDefaultPinWrapper> {
            override fun success(response: ChannelDefaultPinWrapper?) {

                val oldPin = response?.data?.settingsPin

                if (validFields(oldPin, newPinText)){
                    // The server save and the ChannelController update happen only after
                    // validFields passes; a failed check changes neither and just shows its toast.
                    MHApi.getInstance().saveUserPin(GlobalChannelSettings(newPinText))
                    ChannelController.updateGlobalChannelPin(newPinText)
                    // The form closes only when it is hosted by GlobalSettingsActivity; in any
                    // other context it stays open after a successful change.
                    if(context is GlobalSettingsActivity)
                        (context as GlobalSettingsActivity).onBackPressed()

                }

            }

            override fun failure(call: Call<*>?, t: Throwable) {}

        })


    }

    /**
     * The old field is checked before the new pair, so only one toast shows. Example: with stored
     * PIN 1234, old 1234, new 5678 and repeat 5679, it shows the new-PIN error and returns false;
     * with repeat 5678 it shows the success toast and returns true.
     */
    private fun validFields(oldPin: String?, newPin: String?): Boolean{
        var valid = false
        val oldPinEdit = oldPinEditText?.text.toString()
        val validOldPin = oldPinEdit == oldPin
        val validNewPin = newPin == repeatPinEditText?.text.toString()

        if(!validOldPin)
            ToastUtil.showStyledToastMessage(context, context.getString(R.string.old_pin_not_valid))
        else if (!validNewPin)
            ToastUtil.showStyledToastMessage(context, context.getString(R.string.new_pin_not_valid))
        else if (validOldPin && validNewPin) {
            valid = true
            ToastUtil.showStyledToastMessage(context, context.getString(R.string.pin_change_succes))
        }

        return valid
    }

    // A focused field counts as empty unless it holds exactly 4 characters
    override fun isPasswordFieldEmpty(): Boolean {
        // Only the focused field is checked; if none of the three has focus the result is false
        // and no toast appears.
        var isEmpty = false
            if (oldPinEditText?.isFocused == true) {
                if (oldPinEditText?.text?.length == 0) {
                    isEmpty = true
                } else if (oldPinEditText?.text?.length != 4) {
                    isEmpty = true
                }
            } else if (newPinEditText?.isFocused == true) {
                if (newPinEditText?.text?.length == 0) {
                    isEmpty = true
                } else if (newPinEditText?.text?.length != 4) {
                    isEmpty = true
                }
            } else if (repeatPinEditText?.isFocused == true) {
                if (repeatPinEditText?.text?.length == 0) {
                    isEmpty = true
                } else if (repeatPinEditText?.text?.length != 4) {
                    isEmpty = true
                }
            }
        if (isEmpty)
            showPasswordToast()

        return isEmpty
    }

    /**
     * Picks the message for whichever field has focus, in the same old, new, repeat order as
     * isPasswordFieldEmpty, falling back to a generic prompt when none has focus.
     */
    private fun showPasswordToast(){
        val stringId: Int
        if (oldPinEditText?.isFocused == true)
            stringId = R.string.settings_toast_old_pin
        else if (newPinEditText?.isFocused == true)
            stringId = R.string.settings_toast_new_pin
        else if (repeatPinEditText?.isFocused == true)
            stringId = R.string.settings_toast_repeat_pin
        else
            stringId = R.string.please_eneter_pass
        val message = resources.getString(stringId)
        ToastUtil.showStyledToastMessage(context, message, -1)
    }
}
