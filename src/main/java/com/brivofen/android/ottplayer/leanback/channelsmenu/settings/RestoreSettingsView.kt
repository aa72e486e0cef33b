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

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialogfragments.CustomDialog
import com.brivofen.android.ottplayer.dialogfragments.RESTORE_DIALOG

import org.greenrobot.eventbus.EventBus

/**
 * Restore card: lists what can be set back to its default. Each choice is confirmed in the restore
 * dialog first. Confirming restores it and leaves the dialog with Back, which returns to the
 * settings menu; denying stays on this list.
 */
class RestoreSettingsView : GuidedStepSupportFragment() {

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
            view.findViewById<TextView>(R.id.subtitle_title).text = getString(R.string.restore_default)
            view.findViewById<ImageView>(R.id.subtitle_image).setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.selector_settings_restore_default))
        }
        return view
    }

    /**
     * The action ids are the ids ChannelController's restore methods take.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        addAction(actions, RESTORE_ORDER_ID, R.string.settings_reorder)
        addAction(actions, RESTORE_VISIBILITY_ID, R.string.settings_visibility)
        addAction(actions, RESTORE_LOCKS_ID, R.string.settings_locked)
        addAction(actions, RESTORE_AUDIO_ID, R.string.settings_audio)
        addAction(actions, RESTORE_VIDEO_ID, R.string.video)
        addAction(actions, RESTORE_SUBTITLES_ID, R.string.settings_subtitles)
        addAction(actions, RESTORE_GLOBAL_ID, R.string.global_settings)
        addAction(actions, RESTORE_ALL_ID, R.string.restore_default)
    }

    private fun addAction(actions: MutableList<GuidedAction>, id: Long, titleId: Int) {
        actions.add(GuidedAction.Builder(activity)
                .id(id)
                .title(getString(titleId))
                .build())
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        val actionId = action?.id ?: return
        val dialog = CustomDialog()
        val args = Bundle()
        args.putBoolean(RESTORE_DIALOG, true)
        dialog.arguments = args
        dialog.positiveClickListener = {
            restore(actionId)
            it.dismiss()
        }
        dialog.negativeClickListener = {
            it.dismissOnDenyOrLogout = true
            it.dismiss()
        }
        dialog.show(requireActivity().fragmentManager, RESTORE_DIALOG)
    }

    private fun restore(actionId: Long) {
        when (actionId) {
            RESTORE_ORDER_ID, RESTORE_VISIBILITY_ID, RESTORE_LOCKS_ID ->
                ChannelController.restoreChannelSettings(actionId)
            RESTORE_AUDIO_ID, RESTORE_VIDEO_ID, RESTORE_SUBTITLES_ID ->
                ChannelController.restoreIndividualSettings(actionId)
            RESTORE_GLOBAL_ID -> {
                ChannelController.restoreGlobalSettings()
                // The default tracks, unlock period and clock flag changed: playback applies them
                // and the device settings are saved, as the other restore paths do.
                EventBus.getDefault().post(DefaultSettingsChangedEvent())
                SettingsHelper.saveSettingsOnServer()
            }
            RESTORE_ALL_ID -> ChannelController.restoreAllSettings(requireContext().applicationContext)
        }
    }

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Unlock
    }

    companion object {
        // restoreChannelSettings: 5 order, 6 visibility, any other id the locks
        private const val RESTORE_ORDER_ID = 5L
        private const val RESTORE_VISIBILITY_ID = 6L
        private const val RESTORE_LOCKS_ID = 7L
        // restoreIndividualSettings: 10 subtitles, 11 audio, any other id the video
        private const val RESTORE_SUBTITLES_ID = 10L
        private const val RESTORE_AUDIO_ID = 11L
        private const val RESTORE_VIDEO_ID = 12L
        private const val RESTORE_GLOBAL_ID = 13L
        private const val RESTORE_ALL_ID = 14L
    }
}
