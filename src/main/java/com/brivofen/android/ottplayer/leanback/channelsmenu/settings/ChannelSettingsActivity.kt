/*
 * Hosts one channel-settings screen on a TV. An int extra picks a reorder, visibility or locked
 * grid, or a logout dialog, and onCreate fills the title and instruction text before adding the
 * chosen grid to the container. Every key event passes through dispatchKeyEvent, which routes it
 * by the grid's type and reorder mode to a throttle, a digit-entry handler or the back handling.
 * Each handler either consumes the key or forwards it to the default dispatch. Both throttles
 * share the time of the last accepted key, and typed channel digits are applied by a delayed
 * handler task that onDestroy cancels.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import androidx.constraintlayout.widget.ConstraintLayout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.AddTrace
import com.brivofen.android.ottplayer.LoginActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.dialogfragments.CustomDialog
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratStateTextView
import retrofit2.Call

const val LOGOUT_DIALOG = "LogoutDialog"
/**
 * Wait after the last typed digit before the entered channel number is applied to the reorder
 * grid.
 */
const val MS_DIRECT_CHOICE_DELAY: Long = 1500
const val ONE_SEK: Long = 1000
/**
 * Minimum gaps in ms between accepted keys in reorder mode: single presses, held (auto-repeating)
 * keys, and up/down moves.
 */
const val MS_PREFORM_ANIMATION: Long = 80
const val MS_PREFORM_ANIMATION_LONGPRESS: Long = 800
const val MS_PREFORM_ANIMATION_VERTICAL: Long = 360

class ChannelSettingsActivity : LeanbackActivity() {

    /**
     * The grid built for this screen; dispatchKeyEvent routes keys by its type. It stays null for
     * the logout dialog and unmatched extras, so those screens only get the back handling.
     */
    var viewToOpen: View? = null
    /**
     * Created on the main thread, so digit commits run there; at most one commit is pending, since
     * each digit clears the earlier one.
     */
    private val selectByNumberChannelMenuHandler = Handler()
    /**
     * Time in ms of the last key let through by either throttle; handleUpOrDownScroll and
     * handleEventInReorderMode both read and reset it.
     */
    var lastPerformesClick: Long = 0


    @AddTrace(enabled = true, name = "Channel Settings")
    override fun onCreate(savedInstanceState: Bundle?) {
        // This manual trace spans layout inflation and building the chosen screen; the @AddTrace
        // annotation records the method on its own.
        val myPerformanceTrackingTrace = FirebasePerformance.startTrace("Channel Settings")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // A missing extra reads as 0.
        val settingsMainType = intent.getIntExtra("settings_main", 0)
        // 1: reorder, 2: visibility, 3: locked, 10: logout dialog
        when (settingsMainType) {
            REORDER_CARD_ID ->
                viewToOpen = startChannelReorderState()
            VISIBILITY_CARD_ID ->
                viewToOpen = startChannelVisibilityState()
            LOCKED_CARD_ID ->
                viewToOpen = startChannelLockedState()
            ACOUNT_CARD_ID ->
                showCustomDialog()
            else ->
                ReorderChannelsGridView(this)
        }
        // Only the three grid branches set viewToOpen, so the dialog path adds nothing to the
        // container.
        viewToOpen?.let {
            findViewById<FrameLayout>(R.id.settings_activity_container).addView(it)
        }
        myPerformanceTrackingTrace.stop()
    }

    /**
     * The three start methods differ only in strings and grid class: each fills the shared info
     * and title views and returns a new grid, which onCreate adds.
     */
    private fun startChannelReorderState(): View {
        findViewById<MontserratStateTextView>(R.id.settingsInfo)
                .setText(getInstructionText(resources?.getString(R.string.settings_reorder_info_text)), TextView.BufferType.SPANNABLE)
        findViewById<MontserratStateTextView>(R.id.settingsTitle)
                .setText(resources?.getString(R.string.settings_reorder_title_text))
        return ReorderChannelsGridView(this)
    }

    private fun startChannelVisibilityState(): View {
        findViewById<MontserratStateTextView>(R.id.settingsInfo)
                .setText(getInstructionText(resources?.getString(R.string.settings_visibility_info_text)), TextView.BufferType.SPANNABLE)
        findViewById<MontserratStateTextView>(R.id.settingsTitle)
                .setText(resources?.getString(R.string.settings_visibility_title_text))
        return VisibilityGridView(this)
    }

    private fun startChannelLockedState(): View {
        findViewById<MontserratStateTextView>(R.id.settingsInfo)
                .setText(getInstructionText(resources?.getString(R.string.settings_locked_info_text)), TextView.BufferType.SPANNABLE)
        findViewById<MontserratStateTextView>(R.id.settingsTitle)
                .setText(resources?.getString(R.string.settings_locked_title_text))
        return LockedGridView(this)
    }

    /**
     * dismissOnDenyOrLogout is set before either exit: the negative button leaves through
     * onBackPressed, and the positive one dismisses and then logs out.
     */
    private fun showCustomDialog() {
        val dialog: CustomDialog = CustomDialog()
        dialog.negativeClickListener = {
            dialog.dismissOnDenyOrLogout = true
            onBackPressed()
        }
        dialog.positiveClickListener = {
            dialog.dismissOnDenyOrLogout = true
            dialog.dismiss();
            logout();
        }
        val settingsFragmentContainer = findViewById<ConstraintLayout>(R.id.activity_settings_layout)
        settingsFragmentContainer.setBackgroundColor(Color.TRANSPARENT)
        dialog.show(fragmentManager, LOGOUT_DIALOG)
    }

    /**
     * Both callbacks are empty, so the server result is ignored. The username is cleared with null
     * and the token with an empty string before LoginActivity starts. With CLEAR_TOP and
     * SINGLE_TOP, an existing LoginActivity in the task is brought forward and the activities
     * above it are cleared.
     */
    private fun logout() {
        // POST users/logout ends the session on the server; the local log-out does not wait for it.
        MHApi.getInstance().logout(object : ARestService.WrapperCallback<Void> {
            override fun success(body: Void?) {}
            override fun failure(call: Call<*>?, exception: Throwable) {}
        })
        val sharedPreferences = SharedPreferencesHelper.getAppPrefs()
        SecuredSharedPrefsHelper.putSecureString("loginUsername", null, this, sharedPreferences)
        SecuredSharedPrefsHelper.putSecureString("login_token", "", this, sharedPreferences)
        val i = Intent(this, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(i)
    }

    /**
     * Builds the press text, a space, a bold OK, then the given text with no separator added.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to the text appended after OK.
     */
    private fun getInstructionText(text:String?):Spannable {
        val pressText = resources?.getString(R.string.settings_press)
        val spannableOKText = SpannableString(resources?.getString(R.string.ok))
        val builder = SpannableStringBuilder()
        builder.append(pressText)
        builder.append(" ")
        builder.append(spannableOKText, StyleSpan(android.graphics.Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(text)
        return builder
    }

    /**
     * In reorder mode, digits go to handleNumberEventReorder and every other key goes to the
     * reorder throttle. Outside reorder mode, only up/down on the reorder grid is throttled. Keys
     * on the visibility or locked grids and all remaining keys reach the back check and then the
     * default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if(viewToOpen is ReorderChannelsGridView) {
            val currentView: ReorderChannelsGridView = viewToOpen as ReorderChannelsGridView
            if (currentView.isReorderMode) {
                if(DPadKeyHelper.isNumberKeyEvent(event?.keyCode ?: 0))
                    return handleNumberEventReorder(event, currentView)
                return handleEventInReorderMode(event, currentView)
            } else if(isUpOrDown(event)) {
                return handleUpOrDownScroll(event)
            }
        }
        // Back finishes this screen on key-down here, bypassing the default back handling. Its
        // key-up is consumed: after a key-down that left reorder mode it must not finish.
        if(event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only key-up registers a digit. Key-down returns false without calling super, so the grid
     * never sees digit keys in reorder mode. Each digit cancels the pending commit and posts a new
     * one, so digits at t=0 and t=1000 commit once, at t=2500. The committed number is read from
     * ToastUtil.selectedChannelNumber, not from this key.
     */
    private fun handleNumberEventReorder(event: KeyEvent?,
                                         currentView: ReorderChannelsGridView): Boolean {
        if(event != null && event.action == KeyEvent.ACTION_UP) {
            // Subtracting KEYCODE_0 yields the pressed digit
            val numberChar = (event.keyCode - KeyEvent.KEYCODE_0).toString()
            ToastUtil.showRectangularDialogChangingText(numberChar, this)
            selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
            selectByNumberChannelMenuHandler.postDelayed(Runnable {
                currentView.onNumberEvent(Integer.valueOf(ToastUtil.selectedChannelNumber))
                ToastUtil.dismissDialog()
            }, MS_DIRECT_CHOICE_DELAY)
            return true
        }
        return false
    }

    /**
     * Drops up/down keys that arrive within 360 ms of the last accepted one. After an accept at
     * t=1000, a press at t=1200 is consumed, and one at t=1400 passes and becomes the new
     * reference.
     */
    private fun handleUpOrDownScroll(event: KeyEvent?): Boolean {
        if(System.currentTimeMillis() - lastPerformesClick < MS_PREFORM_ANIMATION_VERTICAL)
            return true
        lastPerformesClick = System.currentTimeMillis()
        return super.dispatchKeyEvent(event)
    }

    private fun handleEventInReorderMode(event: KeyEvent?,
                                         currentView: ReorderChannelsGridView): Boolean {
        val timePressed = System.currentTimeMillis() - lastPerformesClick
        // The gap is 800 ms for auto-repeat, 360 ms for up/down and 80 ms otherwise; a held right
        // key thus moves at most once per 800 ms.
        val miliSecondsToWait = if(event?.repeatCount ?: 0 > 0) MS_PREFORM_ANIMATION_LONGPRESS
        else if(isUpOrDown(event)) MS_PREFORM_ANIMATION_VERTICAL
        else MS_PREFORM_ANIMATION
        // Repeated up/down keys are always dropped, so vertical moves need separate presses.
        // Dropped keys, back included, are consumed rather than forwarded.
        if((event?.repeatCount ?: 0 > 0 && isUpOrDown(event)) || timePressed < miliSecondsToWait) {
            return true
        }
        lastPerformesClick = System.currentTimeMillis()
        // Back in reorder mode only undoes unsaved moves and leaves reorder mode. The screen stays
        // open, and the following key-up is consumed by dispatchKeyEvent.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            currentView.restoreChannelOrderIfNotSaved()
            currentView.isReorderMode = false
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // A channel number still waiting would act on the grid of a closed screen.
        selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun isUpOrDown(event: KeyEvent?): Boolean {
        return DPadKeyHelper.isDownNavigationEvent(event?.keyCode) ||
                DPadKeyHelper.isUpNavigationEvent(event?.keyCode)
    }
}
