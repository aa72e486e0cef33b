package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController

import org.greenrobot.eventbus.EventBus

/**
 * Clock card: the clock is either always shown over the player or only while a menu is open. A
 * choice is applied to the player at once and saved to the server.
 */
class TimeViewSettingsChooser : GuidedStepSupportFragment() {

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return object : GuidanceStylist() {
            override fun onProvideLayoutId(): Int {
                return R.layout.activity_subtitle
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            view.findViewById<TextView>(R.id.subtitle_title).text = getString(R.string.clock)
            view.findViewById<ImageView>(R.id.subtitle_image).setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.selector_settings_clock))
        }
        return view
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val isClockAlwaysOn = ChannelController.getIsClockAlwaysOn()
        actions.add(GuidedAction.Builder(activity)
                .id(CLOCK_ALWAYS_ON_ID)
                .title(getString(R.string.settings_unlock_time_turn_on))
                .checked(isClockAlwaysOn)
                .checkSetId(CLOCK_RADIO_SET_ID).build())
        actions.add(GuidedAction.Builder(activity)
                .id(CLOCK_IN_MENU_ID)
                .title(getString(R.string.settings_unlock_time_turn_off))
                .checked(!isClockAlwaysOn)
                .checkSetId(CLOCK_RADIO_SET_ID).build())
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        val isClockAlwaysOn = when (action?.id) {
            CLOCK_ALWAYS_ON_ID -> true
            CLOCK_IN_MENU_ID -> false
            else -> return
        }
        ChannelController.setIsClockAlwaysOn(isClockAlwaysOn)
        // 3 shows the player's clock, 0 hides it.
        EventBus.getDefault().post(HandleClockEvent(if (isClockAlwaysOn) 3 else 0))
        SettingsHelper.saveSettingsOnServer()
    }

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Unlock
    }

    companion object {
        private const val CLOCK_ALWAYS_ON_ID = 1L
        private const val CLOCK_IN_MENU_ID = 2L
        private const val CLOCK_RADIO_SET_ID = 10
    }
}
