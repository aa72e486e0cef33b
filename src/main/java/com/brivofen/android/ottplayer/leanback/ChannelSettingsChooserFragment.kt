/*
 * A Leanback guided-step screen that lets the user pick one track from a list of Item read from
 * the arguments under "list". The caller sets type to an ExoPlayer C.TRACK_TYPE_* value, which
 * chooses the icon, the title and how each label is formatted. onCreate loads the list before the
 * base class builds the actions, and onCreateActions turns each Item into a checkable action while
 * recording the checked index. onResume then focuses that index. A click passes the Item at the
 * focused position to the registered listener and pops the back stack.
 */
package com.brivofen.android.ottplayer.leanback

import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.brivofen.android.ottplayer.whitelabel.R

class ChannelSettingsChooserFragment : GuidedStepSupportFragment() {
    /**
     * Stays null until setiGuidedActionsClicked is called; without it a click only pops the back
     * stack.
     */
    private var iGuidedActionsClicked: IGuidedActionsClicked? = null
    /**
     * Index in list of the checked Item, or NO_ITEM_SELECTED when none is checked; written by
     * onCreateActions and read by onResume.
     */
    private var selectedIndex: Int = 0
    /**
     * Must be set before onCreateView and onCreateActions run, since both read it; any value other
     * than the audio, video or text constants gets the audio icon and title and language
     * formatting.
     */
    var type = 0
    /**
     * Replaced in onCreate; it becomes null when there are no arguments or no "list", and then no
     * actions are built.
     */
    private var list: ArrayList<Item>? = ArrayList()
    interface IGuidedActionsClicked {
        fun onGuidedActionClicked(item: Item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Done before super.onCreate because GuidedStepSupportFragment builds its actions there,
        // and onCreateActions needs the list.
        list = arguments?.getParcelableArrayList("list")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return object : GuidanceStylist() {
            override fun onProvideLayoutId(): Int {
                return com.brivofen.android.ottplayer.R.layout.activity_subtitle
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        rootView?.let {
            val title = it.findViewById<TextView>(R.id.subtitle_title)
            val logo = it.findViewById<ImageView>(R.id.subtitle_image)

            // The audio title stays the default for the audio type and for unmatched types.
            var titleRes = com.brivofen.android.ottplayer.R.string.choose_audio
            var icon: Drawable? = null
            // 1 = audio, 2 = resolution, 3 = subtitles
            when (type) {
                C.TRACK_TYPE_AUDIO -> {
                    icon = activity?.getDrawable(com.brivofen.android.ottplayer.R.drawable.ic_audio_big)
                }
                C.TRACK_TYPE_VIDEO -> {
                    icon = activity?.getDrawable(com.brivofen.android.ottplayer.R.drawable.ic_display_big)
                    titleRes = com.brivofen.android.ottplayer.R.string.choose_resolution
                }
                C.TRACK_TYPE_TEXT -> {
                    icon = activity?.getDrawable(com.brivofen.android.ottplayer.R.drawable.ic_sub_big)
                    titleRes = com.brivofen.android.ottplayer.R.string.choose_subtitles
                }
                else -> icon = activity?.getDrawable(com.brivofen.android.ottplayer.R.drawable.ic_audio_big)
            }

            logo.setImageDrawable(icon)
            title.setText(titleRes)

            return rootView
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        // Falls back to the first row when nothing is checked; for example, a checked Item at
        // index 2 puts focus on row 2.
        setSelectedActionPosition(if (selectedIndex == NO_ITEM_SELECTED) 0 else selectedIndex)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Reset on every build; if several Items are checked, the last one wins.
        selectedIndex = NO_ITEM_SELECTED

        list?.let {
            for (i in 0 until it.size) {
                if (it[i].isChecked) {
                    selectedIndex = i
                }

                // Entries whose name equals the localized "off" or "auto" string keep that name;
                // every other name is formatted for its type.
                var title = when (type) {
                    C.TRACK_TYPE_TEXT, C.TRACK_TYPE_AUDIO -> {
                        if (it[i].name != resources.getString(com.brivofen.android.ottplayer.R.string.track_selection_off)) {
                            LanguageFormatterUtil.formatLanguage(it[i].name)
                        } else {
                            it[i].name
                        }

                    }
                    C.TRACK_TYPE_VIDEO -> {

                        if (it[i].name != resources.getString(com.brivofen.android.ottplayer.R.string.track_selection_auto)) {
                            DemoUtil.getHeightStringFromResolution(it[i].name,
                                resources.getString(com.brivofen.android.ottplayer.R.string.auto), true)
                        } else {
                            it[i].name
                        }
                    }
                    else -> LanguageFormatterUtil.formatLanguage(it[i].name)
                }
                // One action per Item, in list order, so action positions match list indices.
                addCheckedAction(actions, title, it[i].isChecked)

            }
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        if (iGuidedActionsClicked != null && list != null && iGuidedActionsClicked != null) {
            // Uses the focused position rather than the action argument, which relies on positions
            // matching list indices.
            iGuidedActionsClicked?.onGuidedActionClicked(list!![selectedActionPosition])
        }
        // Runs whether or not a listener is set.
        fragmentManager?.popBackStack()
    }

    private fun addCheckedAction(actions: MutableList<GuidedAction>, title: String, checked: Boolean) {

        // All actions share check set 10, so checking one unchecks the others.
        val action = GuidedAction.Builder(activity).title(title)
            .checkSetId(10)
            .checked(checked)
            .build()
        actions.add(action)
    }

    fun setiGuidedActionsClicked(iGuidedActionsClicked: IGuidedActionsClicked){
        this.iGuidedActionsClicked = iGuidedActionsClicked
    }

    companion object {
        /**
         * Sentinel for "nothing checked".
         */
        val NO_ITEM_SELECTED = -1
    }

    override fun onProvideTheme(): Int {
        return com.brivofen.android.ottplayer.R.style.Theme_Leanback_GuidedStep_Custom
    }
}
