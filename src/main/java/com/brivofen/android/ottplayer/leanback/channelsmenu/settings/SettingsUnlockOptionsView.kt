/*
 * Builds a TV guided-step settings screen for how long unlocked channels stay unlocked, with three
 * actions: an always-locked On/Off submenu, a radio submenu of unlock periods, and an unlock-all
 * entry guarded by a password dialog. The shared state is ChannelController.unlockChannelPeriod, a
 * value in milliseconds: it is read when the actions are built and written when a sub-action is
 * chosen. timeOptionsMap links each localized period title to its millisecond value, so it must be
 * filled before the actions are created. Every submenu choice refreshes both parent actions'
 * descriptions and then calls SettingsHelper.saveSettingsOnServer.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.fragment.app.FragmentActivity
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.whitelabel.R

import org.greenrobot.eventbus.EventBus

class SettingsUnlockOptionsView: GuidedStepSupportFragment() {

    /**
     * Keyed by the localized titles from getString, because onSubGuidedActionClicked looks a
     * period up by the clicked action's title text; a title that differs from its resource string
     * yields null.
     */
    private val timeOptionsMap = HashMap<String, Long>()

    /**
     * Swaps the default guidance panel for the activity_subtitle layout, whose subtitle_title and
     * subtitle_image views onCreateView fills in.
     */
    override fun onCreateGuidanceStylist(): GuidanceStylist {

        return object : GuidanceStylist() {
            override fun onProvideLayoutId(): Int {
                return R.layout.activity_subtitle
            }
        }
    }

    /**
     * Lets the base class inflate the guidance and action views first, then writes the title and
     * icon into the custom guidance layout; a null view from super is passed through unchanged.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            val titleTv = view.findViewById<TextView>(R.id.subtitle_title)
            val subtitleImage = view.findViewById<ImageView>(R.id.subtitle_image)
            val title = resources.getString(R.string.settings_unlock_title)
            // With no attached context the drawable stays null, and setImageDrawable(null) leaves
            // the icon empty instead of failing.
            val drawable = if (context != null)
                ContextCompat.getDrawable(context!!, R.drawable.ic_unlock_time_channels_focus)
            else
                null

            titleTv.text = title
            subtitleImage.setImageDrawable(drawable)

            return view
        }

        return null
    }

    /**
     * The map is filled before super.onCreate because the leanback base class calls
     * onCreateActions from onCreate, and the action builders read the map. Each value is minutes
     * times 60,000, for example 5 min = 300,000 ms; "until restart" is stored as 24 hours
     * (86,400,000 ms), and getCurrentActiveTimeOptionsDescription recognizes that exact value to
     * show its label.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        timeOptionsMap[getString(R.string.five_min)] = 1000 * 60 * 5L
        timeOptionsMap[getString(R.string.ten_min)] = 1000 * 60 * 10L
        timeOptionsMap[getString(R.string.twenty_min)] = 1000 * 60 * 20L
        timeOptionsMap[getString(R.string.thirty_min)] = 1000 * 60 * 30L
        timeOptionsMap[getString(R.string.sixty_min)] = 1000 * 60 * 60L
        timeOptionsMap[getString(R.string.settings_unlock_until_restart)] = 1000 * 60 * 60 * 24L
        super.onCreate(savedInstanceState)
    }

    /**
     * Actions appear in the order always-lock, set-time, unlock-all; the set-time entry starts
     * disabled while always-locked is on, matching the enable and disable toggling in
     * onSubGuidedActionClicked.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val unlockTimeSubActions = createAlwaysLockedSubactions()
        val unlockSetTime = getCurrentActiveTimeOptionsDescription()
        val unlockTimeSubOptions = createTimePickerSubActions()
        val descriptionForAlwaysOnOff = getString(isAlwaysLockedOptionOn().getOnOffDescriptionId())
        val unlockTimeAlwaysAction = GuidedAction.Builder(activity)
                .id(ALWAYS_LOCK_ACTION_ID)
                .title(getString(R.string.settings_unlock_time_always))
                .description(descriptionForAlwaysOnOff)
                .subActions(unlockTimeSubActions)
                .focusable(true).build()

        actions.add(unlockTimeAlwaysAction)

        val unlockTime = GuidedAction.Builder(activity)
                .title(getString(R.string.settings_unlock_time_set))
                .id(SET_TIME_ACTION_ID)
                .description(unlockSetTime)
                .enabled(!isAlwaysLockedOptionOn())
                .subActions(unlockTimeSubOptions)
                .focusable(true).build()

        actions.add(unlockTime)

        val parentControlUnlockAll = GuidedAction.Builder(activity)
                .title(getString(R.string.settings_unlock_all))
                .id(UNLOCK_ALL_ID)
                .focusable(true).build()

        actions.add(parentControlUnlockAll)
    }

    /**
     * Each option is checked when its mapped period equals the current period, and all six share
     * TIME_RADIO_SET_ID, so they act as a single radio group. While the period is
     * EVERY_TIME_IS_LOCKED (1,000 ms), no map value matches and no option starts checked.
     */
    private fun createTimePickerSubActions(): ArrayList<GuidedAction> {
        val timerActions = ArrayList<GuidedAction>()
        val fiveMinutesOption = GuidedAction.Builder(activity)
                .id(FIVE_MIN_ID)
                .title(getString(R.string.five_min))
                .checked(getIsTimeOptionChecked(getString(R.string.five_min)))
                .checkSetId(TIME_RADIO_SET_ID).build()
        val tenMinutesOption = GuidedAction.Builder(activity)
                .id(TEN_MIN_ID)
                .title(getString(R.string.ten_min))
                .checked(getIsTimeOptionChecked(getString(R.string.ten_min)))
                .checkSetId(TIME_RADIO_SET_ID).build()
        val twentyMinutesOption = GuidedAction.Builder(activity)
                .id(TWENTY_MIN_ID)
                .title(getString(R.string.twenty_min))
                .checked(getIsTimeOptionChecked(getString(R.string.twenty_min)))
                .checkSetId(TIME_RADIO_SET_ID).build()
        val thirtyMinutesOption = GuidedAction.Builder(activity)
                .id(THRITY_MIN_ID)
                .title(getString(R.string.thirty_min))
                .checked(getIsTimeOptionChecked(getString(R.string.thirty_min)))
                .checkSetId(TIME_RADIO_SET_ID).build()
        val sixtyMinutesOption = GuidedAction.Builder(activity)
                .id(SIXTY_MIN_ID)
                .title(getString(R.string.sixty_min))
                .checked(getIsTimeOptionChecked(getString(R.string.sixty_min)))
                .checkSetId(TIME_RADIO_SET_ID).build()
        val untilRestartOption = GuidedAction.Builder(activity)
                .id(UNTIL_RESTART_ID)
                .title(getString(R.string.settings_unlock_until_restart))
                .checked(getIsTimeOptionChecked(getString(R.string.settings_unlock_until_restart)))
                .checkSetId(TIME_RADIO_SET_ID).build()

        timerActions.add(fiveMinutesOption)
        timerActions.add(tenMinutesOption)
        timerActions.add(twentyMinutesOption)
        timerActions.add(thirtyMinutesOption)
        timerActions.add(sixtyMinutesOption)
        timerActions.add(untilRestartOption)

        return timerActions
    }

    /**
     * On and Off share ALWAYS_RADIO_SET_ID and take opposite checked values from one read of the
     * period, so exactly one of them starts checked.
     */
    private fun createAlwaysLockedSubactions(): ArrayList<GuidedAction> {
        val isUnlockAlwaysGuidedActionOn = isAlwaysLockedOptionOn()
        val subActions = ArrayList<GuidedAction>()
        val buttonOnAction =
                GuidedAction.Builder(activity).id(ALWAYS_ON_ID).title(getString(R.string.settings_unlock_time_turn_on))
                        .checked(isUnlockAlwaysGuidedActionOn)
                        .checkSetId(ALWAYS_RADIO_SET_ID).build()
        val buttonOffAction =
                GuidedAction.Builder(activity).id(ALWAYS_OFF_ID)
                        .title(getString(R.string.settings_unlock_time_turn_off))
                        .checked(!isUnlockAlwaysGuidedActionOn)
                        .checkSetId(ALWAYS_RADIO_SET_ID).build()

        subActions.add(buttonOnAction)
        subActions.add(buttonOffAction)
        return subActions
    }

    /**
     * Always-locked is not a separate flag: it is the sentinel period EVERY_TIME_IS_LOCKED stored
     * in the same field as the unlock durations.
     */
    private fun isAlwaysLockedOptionOn(): Boolean {
        return ChannelController.unlockChannelPeriod == EVERY_TIME_IS_LOCKED
    }

    /**
     * Chooses among three descriptions. Always-locked shows 5 minutes, the period that switching
     * always-lock Off restores. The 86,400,000 ms value shows the "until restart" label. Any other
     * value is formatted as minutes: for example, 600,000 ms is passed to formatDateToMinutes and
     * followed by the minutes string.
     */
    private fun getCurrentActiveTimeOptionsDescription(): String {
        return if (ChannelController.unlockChannelPeriod == EVERY_TIME_IS_LOCKED) {
            val currentActiveTime = 1000 * 60 * 5L
            " " + FormatterHelper.formatDateToMinutes(currentActiveTime) + "  " + getString(R.string.minutes)
        } else {
            if (ChannelController.unlockChannelPeriod ==
                    timeOptionsMap[getString(R.string.settings_unlock_until_restart)]) {
                getString(R.string.settings_unlock_until_restart)
            } else {
                val currentActiveTime = ChannelController.unlockChannelPeriod
                " " + FormatterHelper.formatDateToMinutes(currentActiveTime) + "  " + getString(R.string.minutes)
            }
        }
    }

    private fun getIsTimeOptionChecked(title: String): Boolean {
        return timeOptionsMap[title] == ChannelController.unlockChannelPeriod
    }

    /**
     * Only UNLOCK_ALL_ID is handled here. The dialog is made non-cancelable, so it closes only
     * through its own password flow, and the listener runs nothing when the password is wrong.
     */
    override fun onGuidedActionClicked(action: GuidedAction?) {
        super.onGuidedActionClicked(action)
        if (action != null && action.id == UNLOCK_ALL_ID) {
            val alertDialog = ChannelPasswordDialogFragment
                    .newInstance(ChannelController.getChannel())
            alertDialog.isCancelable = false
            alertDialog.setOnPasswordCheckListener(object : ChannelPasswordDialogFragment.OnPasswordCheckedListener {
                override fun onPasswordCheck(isPasswordCorrect: Boolean) {
                    if (isPasswordCorrect) {
                        // The selected channel's locked flag is checked before unlockAllChannels
                        // runs, so UnlockChannelEvent is posted only for a channel that was locked
                        // until this moment.
                        val channel =
                                ChannelController.getChannelByIndex(ChannelController.getCurrentSelectedChannelIndex())
                        if (channel.isLocked == true) {
                            EventBus.getDefault().post(UnlockChannelEvent(channel))
                        }
                        ChannelController.unlockAllChannels()
                        // The toast is skipped if the fragment has been detached by the time the
                        // asynchronous password callback arrives.
                        val currentContext = context
                        if (currentContext != null) {
                            val message =
                                    getString(R.string.unlock_all_channels_success)
                            ToastUtil.showStyledToastMessage(currentContext, message)
                        }
                    }
                }
            })
            // Assumes the hosting context is a FragmentActivity; the dialog is shown with an empty
            // tag.
            val fragmentManager = (context as FragmentActivity).supportFragmentManager

            alertDialog.show(fragmentManager, "")
        }
    }

    /**
     * Parent positions are looked up by id on every click instead of being cached. Choosing On
     * stores the sentinel and disables the set-time action; choosing Off restores the 5-minute
     * period and enables it; choosing a period stores the mapped value by title and rebuilds the
     * set-time description. Both parents are always redrawn and the settings are saved even when
     * the id matches none of these, and the return value comes from the base class.
     */
    override fun onSubGuidedActionClicked(submenuAction: GuidedAction?): Boolean {
        val parentAlwaysActionPosition = findActionPositionById(ALWAYS_LOCK_ACTION_ID)
        val parentAlwaysAction = actions[parentAlwaysActionPosition]
        val parentLockTimeActionPosition = findActionPositionById(SET_TIME_ACTION_ID)
        val parentLockTimeaction = actions[parentLockTimeActionPosition]

        if (submenuAction?.id == ALWAYS_ON_ID) {
            // The On and Off descriptions are derived from the clicked sub-action's isChecked
            // value, with Off using the negated value.
            parentAlwaysAction.description = getString(submenuAction.isChecked
                    .getOnOffDescriptionId())
            ChannelController.unlockChannelPeriod = EVERY_TIME_IS_LOCKED
            parentLockTimeaction.isEnabled = false
        } else if (submenuAction?.id == ALWAYS_OFF_ID) {
            parentAlwaysAction.description = getString((!submenuAction.isChecked)
                    .getOnOffDescriptionId())
            ChannelController.unlockChannelPeriod = 1000 * 60 * 5L
            parentLockTimeaction.isEnabled = true
        } else if (submenuAction?.id == FIVE_MIN_ID ||
                submenuAction?.id == TEN_MIN_ID ||
                submenuAction?.id == TWENTY_MIN_ID ||
                submenuAction?.id == THRITY_MIN_ID ||
                submenuAction?.id == SIXTY_MIN_ID ||
                submenuAction?.id == UNTIL_RESTART_ID) {
            ChannelController.unlockChannelPeriod = timeOptionsMap[submenuAction.title.toString()]
            parentLockTimeaction.description = getCurrentActiveTimeOptionsDescription()
        }
        notifyActionChanged(parentAlwaysActionPosition)
        notifyActionChanged(parentLockTimeActionPosition)
        SettingsHelper.saveSettingsOnServer()
        return super.onSubGuidedActionClicked(submenuAction)
    }

    /**
     * Turns a boolean into the matching On (true) or Off (false) string resource, which is used
     * for the always-lock description.
     */
    private fun Boolean.getOnOffDescriptionId(): Int {
        return if (this) {
            R.string.settings_unlock_time_turn_on
        } else {
            R.string.settings_unlock_time_turn_off
        }
    }

    /**
     * Applies the unlock-specific guided-step theme to this screen.
     */
    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Unlock
    }

    companion object {
        /**
         * Public sentinel of 1,000 ms that means "always locked"; it equals none of the
         * timeOptionsMap values, so it cannot be confused with a chosen period.
         */
        const val EVERY_TIME_IS_LOCKED = 1000L

        /**
         * Action ids must stay distinct across parents and sub-actions, since
         * onSubGuidedActionClicked dispatches on them and findActionPositionById locates the
         * parents by them; the two Int values are radio-group ids that link sub-actions, not
         * action ids.
         */
        private const val ALWAYS_LOCK_ACTION_ID = 11L
        private const val ALWAYS_ON_ID = 2L
        private const val ALWAYS_OFF_ID = 1L
        private const val FIVE_MIN_ID = 3L
        private const val TEN_MIN_ID = 4L
        private const val TWENTY_MIN_ID = 5L
        private const val THRITY_MIN_ID = 6L
        private const val SIXTY_MIN_ID = 7L
        private const val UNTIL_RESTART_ID = 8L
        private const val UNLOCK_ALL_ID = 9L

        private const val ALWAYS_RADIO_SET_ID = 10
        private const val SET_TIME_ACTION_ID = 13L
        private const val TIME_RADIO_SET_ID = 12
    }

}
