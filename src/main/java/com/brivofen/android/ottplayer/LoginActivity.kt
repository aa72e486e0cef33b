/*
 * Shows the login screen and picks how to sign in: a stored token is reused while server time is
 * more than two hours before its expiry, otherwise stored credentials are submitted, otherwise the
 * form is shown. While the screen is visible, two Handler chains change a tutorial text every 15 s
 * and a loading text every 500 ms; onStop cancels them and onRestart starts them again. The view
 * fields set in onCreate belong to BaseLoginActivity, and the hooks overridden here send errors
 * back to the form and a successful login on to the database update check.
 */
package com.brivofen.android.ottplayer

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.loadingtutorial.LoginTutorialRepository
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.views.MontserratStateTextView

import java.util.Date

class LoginActivity : BaseLoginActivity() {
    /**
     * Activities are built on the main thread, so both handlers post to the main looper.
     * loginTutorialHandler holds the two text chains and focusHandler the focus request, so onStop
     * can cancel each group.
     */
    private val loginTutorialHandler = Handler()
    private val focusHandler = Handler()
    private var loginView: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The default of true makes the very first launch open WelcomeActivity on top. The flag is
        // cleared first so later launches skip it, and this activity still finishes its own setup.
        if (SharedPreferencesHelper.getAppPrefs().getBoolean(FIRST_OPEN, true)) {
            SharedPreferencesHelper.getAppPrefs().edit().putBoolean(FIRST_OPEN, false).apply()
            startActivity(Intent(applicationContext, WelcomeActivity::class.java))
        }
        setContentView(R.layout.activity_login)
        loginView = findViewById<RelativeLayout>(R.id.loading_layout_login)
        progressBar = findViewById<ProgressBar>(R.id.loading_progress)
        accountTextView = findViewById<MontserratStateTextView>(R.id.account_text_view)
        userNameInput = findViewById<EditText>(R.id.login_view_username)
        passwordInput = findViewById<EditText>(R.id.login_view_password)
        loginButton = findViewById<Button>(R.id.login_view_login_button)

        // Both calls start self-rescheduling chains on loginTutorialHandler. The chains run until
        // onStop clears that handler; onRestart starts them again.
        loadTutorial(UpdateDbManager.shouldReloadDb(applicationContext))
        loadLoadingText(LoginTutorialRepository.getNextLoadingTextId())

        initTextFieldsAndButton()

        passwordInput?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                showKeyBoard(v, hasFocus)
            }

        }

        userNameInput?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                showKeyBoard(v, hasFocus)
            }

        }

    }


    /**
     * Only gaining focus opens the soft keyboard; losing focus leaves it as it is, and flag 0 asks
     * for no special behaviour.
     */
    private fun showKeyBoard(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(v, 0)

        }
    }

    override fun onStart() {
        super.onStart()
        downloadConfig()
    }

    override fun onStop() {
        super.onStop()
        // Passing null removes every pending runnable, which ends both text chains and any pending
        // focus request while the screen is hidden.
        loginTutorialHandler.removeCallbacksAndMessages(null)
        focusHandler.removeCallbacksAndMessages(null)
    }

    override fun onRestart() {
        super.onRestart()
        // shouldReloadDb is read again here, so the restarted tutorial chain uses the current
        // update state.
        loadTutorial(UpdateDbManager.shouldReloadDb(applicationContext))
        loadLoadingText(LoginTutorialRepository.getNextLoadingTextId())
    }

    override fun initMhApiAndStartAutoLogin(baseUrl: String) {
        // The API is set up with the base URL before getInstance is called, and the login attempt
        // starts only after this activity is registered with it.
        MHApi.init(baseUrl, true)
        MHApi.getInstance().registerActivity(this)
        startLoginOrAutologin()
    }

    private fun loadTutorial(isLongUpdate: Boolean) {
        val tutorial = LoginTutorialRepository.getNextTutorial(isLongUpdate)
        findViewById<MontserratStateTextView>(R.id.tutorialText)?.setText(
            tutorial.getTutorialText(this),
            TextView.BufferType.SPANNABLE
        )

        // The progress bar sits lower when a long update is expected. The margin is applied only
        // when the layout params are RelativeLayout params, and they are assigned back so the view
        // lays out again.
        var layoutParams = progressBar?.layoutParams
        if (layoutParams is RelativeLayout.LayoutParams) {
            layoutParams.topMargin =
                    resources.getDimension(if (isLongUpdate) R.dimen.progressBarMarginTop else R.dimen.progressBarGoneMarginTop)
                            .toInt()
            progressBar?.layoutParams = layoutParams
        }

        // The chain reposts itself with the same isLongUpdate, so a change in shouldReloadDb is
        // seen only after onRestart.
        val runnable = Runnable {
            loadTutorial(isLongUpdate)
        }
        loginTutorialHandler.postDelayed(runnable, UPDATE_TUTORIAL_INTERVAL.toLong())

    }

    private fun loadLoadingText(loadingTextId: Int) {
        this.findViewById<MontserratStateTextView>(R.id.loadingTextView)?.setText(loadingTextId)

        // Each tick asks the repository for the next id, so the text advances every 500 ms.
        val runnable = Runnable {
            loadLoadingText(LoginTutorialRepository.getNextLoadingTextId())
        }
        loginTutorialHandler.postDelayed(runnable, UPDATE_LOADING_INTERVAL.toLong())
    }

    /**
     * Tries the token first, then the pair from SecuredSharedPrefsHelper, then the plain
     * preference values, and otherwise shows the form. A pair is used only when both its username
     * and its password are non-null.
     */
    private fun startLoginOrAutologin() {
        val prefs = getAppsPreferences()

        val username = prefs.getString(LOGIN_USERNAME, null)
        val password = prefs.getString(LOGIN_PASSWORD, null)

        val securedUsername = SecuredSharedPrefsHelper.getSecureString(LOGIN_USERNAME, null, this, prefs)
        val securedPassword = SecuredSharedPrefsHelper.getSecureString(LOGIN_PASSWORD, null, this, prefs)

        val token = SecuredSharedPrefsHelper.getSecureString(
            LOGIN_TOKEN, "",
            this,
            getAppsPreferences()
        )
        // A missing expiry reads as 0, which puts the cutoff below any current time, so the token
        // is not reused.
        val tokenExpireTime = SharedPreferencesHelper.getAppPrefs().getLong("token_expire_time", 0)
        val currExpireDate = Date()
        // Example: an expiry of 10,000,000 ms gives a cutoff of 2,800,000. At server time
        // 2,000,000 the token is reused with expiresIn (10,000,000 - 2,000,000) / 1000 = 8000; at
        // 3,000,000 the code moves on to the stored credentials.
        currExpireDate.time = (tokenExpireTime - TWO_HOURS)
        val dateToUse = Date()
        // The current time comes from ServerTimeHelper, not from the device clock that Date()
        // would read.
        dateToUse.time = (ServerTimeHelper.getCurrentTime())

        if (!token.isNullOrEmpty() && dateToUse.before(currExpireDate)) {
            AuthenticationManager.getInstance().setLoginData(
                LoginDataWrapper(
                    token,
                    // expiresIn is in seconds, as in a users/login reply: what is left until expiry.
                    ((tokenExpireTime - dateToUse.time) / 1000).toInt()
                )
            )
            // With the token placed in AuthenticationManager, no login request is made and control
            // goes straight to the database check.
            checkForDbUpdates()
        } else if (securedUsername != null && securedPassword != null) {
            executeLoginWithUsernameAndPassword(securedUsername, securedPassword)
        }
        else if (username != null && password != null) {
            executeLoginWithUsernameAndPassword(username, password)
        } else {
            showLoginFields()
        }
    }

    /**
     * Used when no login is stored and after each error dialog. The zero-delay post runs the focus
     * request after the current message, once the form is visible, and onStop can still cancel it.
     */
    private fun showLoginFields() {
        userNameInput?.setFocusable(true)
        passwordInput?.setFocusable(true)

        loginView?.visibility = View.VISIBLE

        focusHandler.postDelayed(Runnable {
            userNameInput?.requestFocus()
        }, 0L)
    }

    /**
     * updateRecommended always runs. When updateEPGs returns true, the form is hidden and the
     * activity stays open; otherwise goToTelevision moves on.
     */
    override fun checkForDbUpdates() {
        UpdateDbManager.updateRecommended(this)
        if (UpdateDbManager.updateEPGs(this))
            loginView?.visibility = View.INVISIBLE
        else
            goToTelevision()
    }

    /**
     * The dialog is not cancelable, so it closes only through OK, which brings the form back for
     * another try.
     */
    override fun onWrongCredentials() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_wrong_credentials)
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    showLoginFields()
                }

            })
            .show()
    }

    /**
     * Same flow as for wrong credentials: OK is the only way out, and it reopens the form.
     */
    override fun onInvalidEmailAddress() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_invalid_email_address)
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    showLoginFields()
                }

            })
            .show()
    }

    /**
     * The message shows the server text followed by the code, for example "Bad request (400)".
     */
    override fun onBadRequest(code: Int, description: String) {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(description + " (" + code  + ")")
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    showLoginFields()
                }

            })
            .show()
    }
}
