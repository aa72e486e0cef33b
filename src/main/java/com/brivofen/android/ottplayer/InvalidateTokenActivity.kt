/*
 * Shows the login screen again after the stored token has been invalidated, reusing the
 * BaseLoginActivity login flow. onCreate passes the layout's views to the base class through its
 * setters and then calls initTextFieldsAndButton. When the SUBSCRIPTION_NEEDED extra is true, it
 * switches the error area to a subscription notice, and it clears the saved login_token. The
 * overridden hooks skip auto-login, go straight to television on the database-update check, exit
 * the app on Back and report login failures in non-cancelable dialogs.
 */
package com.brivofen.android.ottplayer

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.ExitAppUtil
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper

const val RETRY_INTERVAL = 5000L

class InvalidateTokenActivity: BaseLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invalid_token)
        setUserNameInput(findViewById(R.id.login_view_username))
        setPasswordInput(findViewById(R.id.login_view_password))
        setLoginButton(findViewById(R.id.login_view_login_button))
        setProgressBar(findViewById(R.id.loading_progress))
        setAccountTextView(findViewById(R.id.account_text_view))
        // Called only after all five setters have passed the views in.
        initTextFieldsAndButton()

        val bundle = intent?.extras

        // A missing bundle, or an extra that is false or absent, leaves the layout's default error
        // content in place.
        if(bundle != null && bundle.getBoolean(SUBSCRIPTION_NEEDED)) {

            findViewById<ImageView>(R.id.error_image).setImageDrawable(getDrawable(R.drawable.subscription_over))
            findViewById<TextView>(R.id.error_title).setText(R.string.subscription_title)
            if(BuildConfig.FLAVOR == TELEKABEL_FLAVOR) {
                val spannableString = SpannableString(getString(R.string.subscription_info))
                // Colors characters 92 through 114 of subscription_info in carrot_orange; the
                // string must be at least 115 characters long or setSpan throws.
                spannableString.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(applicationContext, R.color.carrot_orange)),
                        92, 115, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.error_info).setText(spannableString)
            } else {
                findViewById<TextView>(R.id.error_info).setText(getString(R.string.subscription_info))
            }
            findViewById<TextView>(R.id.error_phone).visibility = View.VISIBLE
        }

        val appsPreferences = SharedPreferencesHelper.getAppPrefs()
        // Overwrites the stored login_token with EMPTY through the secured helper, so the
        // invalidated token is not kept in the app preferences.
        SecuredSharedPrefsHelper.putSecureString("login_token", EMPTY, this, appsPreferences)
    }

    /**
     * Left empty so this screen never starts automatic login, and the user must enter credentials.
     */
    override fun initMhApiAndStartAutoLogin(baseUrl: String) {
    }

    override fun checkForDbUpdates() {
            goToTelevision()
    }


    /**
     * Calls ExitAppUtil.exitApp after the default back handling finishes this activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ExitAppUtil.exitApp(this)
    }

    override fun onWrongCredentials() {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.login_activity_error_dialog_title)
                .setMessage(R.string.login_activity_error_dialog_message_wrong_credentials)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    override fun onInvalidEmailAddress() {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.login_activity_error_dialog_title)
                .setMessage(R.string.login_activity_error_dialog_message_invalid_email_address)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    /**
     * Shows the server description with its code in brackets; for example, description
     * Unauthorized and code 401 give Unauthorized (401).
     */
    override fun onBadRequest(code:Int, description: String) {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.login_activity_error_dialog_title)
                .setMessage("$description ($code)")
                .setPositiveButton(R.string.ok, null)
                .show()
    }
}
