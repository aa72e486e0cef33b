/*
 * Welcome screen that LoginActivity opens on first launch. Its login button takes focus for remote
 * navigation and leads back to LoginActivity, and Back exits the app through ExitAppUtil.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button

import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.utils.ExitAppUtil

class WelcomeActivity : LeanbackActivity() {

    private var loginButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        loginButton = findViewById<Button>(R.id.welcome_login_button)
        loginButton?.requestFocus()

        loginButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@WelcomeActivity, LoginActivity::class.java)
                // CLEAR_TOP removes the activities above an existing LoginActivity in the task,
                // this screen included, so the user does not come back here.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        })
    }


    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event goes straight to the default dispatch. Back calls exitApp and then still
        // passes the event on.
        if (event == null) return super.dispatchKeyEvent(event)
        if (event.keyCode == KeyEvent.KEYCODE_BACK) ExitAppUtil.exitApp(this)
        return super.dispatchKeyEvent(event)
    }
}
