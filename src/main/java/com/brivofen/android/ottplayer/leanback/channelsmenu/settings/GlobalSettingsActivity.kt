/*
 * Hosts one global channel setting screen, chosen in onCreate by the card_id intent extra. PIN and
 * account-password forms are added as plain views to the settings container, while the time,
 * restore and unlock screens replace it as fragments. For audio, video and subtitles, the activity
 * takes the current defaults from ChannelController, fetches the available values from the server
 * and shows them in a guided chooser. A click there updates the defaults, posts
 * DefaultSettingsChangedEvent, saves them and finishes. dispatchKeyEvent turns back into opening
 * the settings menu and routes navigation and number keys to the PIN form.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.fragment.app.Fragment
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.AddTrace
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment
import com.brivofen.android.ottplayer.leanback.Item
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.utils.openMenu

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

class GlobalSettingsActivity : LeanbackActivity() {

    @AddTrace(name = "Global Settings")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The manual trace covers only view setup and routing; list requests started here complete
        // after it stops.
        val myTrace = FirebasePerformance.startTrace("Global Settings")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_settings)

        // A missing extra reads as 0; an id that matches none of the branches leaves the container
        // empty.
        val selectedCardId = intent.getIntExtra("card_id", 0)

        when (selectedCardId) {
            PIN_CARD_ID -> loadCustomView(CustomChangePinView(this))
            TIME_CARD_ID -> replaceFragment(TimeViewSettingsChooser())
            ACOUNT_PASS_CARD_ID -> loadCustomView(ChangeUserPasswordView(this))
            AUDIO_CARD_ID, VIDEO_CARD_ID, SUBS_CARD_ID -> startGlobalSettingsChooser(selectedCardId)
            RESTORE_CARD_ID -> replaceFragment(RestoreSettingsView())
            UNLOCK_CARD_ID -> replaceFragment(SettingsUnlockOptionsView())
        }
        myTrace.stop()
    }

    /**
     * The view is added as a direct child rather than as a fragment, which is what lets
     * dispatchKeyEvent find the PIN form with getChildAt(0).
     */
    private fun loadCustomView(customView: View) {
        val container = findViewById<FrameLayout>(R.id.global_settings_container)
        container.addView(customView)
    }


    private fun replaceFragment(fragment: Fragment) {
        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.replace(com.brivofen.android.ottplayer.whitelabel.R.id.global_settings_container, fragment)
        beginTransaction.commit()
    }


    private fun startGlobalSettingsChooser(cardId: Int) {
        // The stored value for the chosen card is passed along so the fetched list can mark it as
        // checked.
        val globalSettings = ChannelController.getDefaultSettings()
        when (cardId) {
            AUDIO_CARD_ID -> openAudio(globalSettings.audio)
            SUBS_CARD_ID -> openSubs(globalSettings.subtitles)
            VIDEO_CARD_ID -> openResolution(globalSettings.video)
        }

    }

    private fun openResolution(settingValue: String?) {
        MHApi.getInstance().getDefaultVideoList(object: ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse?) {
                // Type 2 stands for video; the click handler in openGuidedFragment reads it back
                // to decide which default to write.
                openGuidedFragment(2,
                        getResolutionList(response, settingValue))
            }

            override fun failure(call: Call<*>?, t: Throwable) {

            }

        })
    }

    private fun openAudio(settingValue: String?) {
        MHApi.getInstance().getDefaultAudioList(object: ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse?) {
                openGuidedFragment(1,
                        getTextItemsList(response, settingValue, 1))
            }

            override fun failure(call: Call<*>?, t: Throwable) {

            }

        })
    }

    private fun openSubs(settingValue: String?) {
        MHApi.getInstance().getDefaultSubsList(object: ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse?) {
                openGuidedFragment(3,
                        getTextItemsList(response, settingValue, 3))
            }

            override fun failure(call: Call<*>?, t: Throwable) {

            }

        })
    }

    private fun getTextItemsList(response: GlobalSettingsListResponse?, selectedSetting: String?, constantType: Int): ArrayList<Item> {
        val items = ArrayList<Item>()
        // Audio lists (type 1) label the und entry as default and subtitle lists label it as off.
        // Example: data [und, eng, zxx] with eng selected gives an unchecked default/off item and
        // a checked eng item; with zxx selected, the und-based item is checked instead.
        val defaultTitleStringId = if (constantType == 1) R.string.track_selection_default else R.string.track_selection_off

        val data = response?.data
        if (data != null) {
            for (menuItem in data) {
                val checked = menuItem == selectedSetting
                val isDefaultItem = selectedSetting == "und" || selectedSetting == "zxx"
                // "und" is shown as the default entry, "zxx" is not listed
                when (menuItem) {
                    "und" -> {
                        val defaultTitle = resources.getString(defaultTitleStringId)
                        items.add(Item(defaultTitle, isDefaultItem, -1, -1))
                    }
                    "zxx" -> {
                    }
                    else -> items.add(Item(menuItem, checked, -4, -4))
                }
            }
        }
        return items
    }

    private fun getResolutionList(response: GlobalSettingsListResponse?, selectedSetting: String?): ArrayList<Item> {
        val items = ArrayList<Item>()
        // The auto entry is also checked when the stored value is zxx or und. Example: data [auto,
        // 720p] with zxx selected gives auto checked and 720p unchecked.
        val autoSelected = selectedSetting == "auto" || selectedSetting == "zxx" || selectedSetting == "und"

        val data = response?.data
        if (data != null) {
            for (menuItem in data) {
                val checked = menuItem == selectedSetting
                when (menuItem) {
                    "auto" -> {
                        val autoTitle = resources.getString(R.string.track_selection_auto)
                        items.add(Item(autoTitle, autoSelected, -2, -2))
                    }
                    else -> items.add(Item(menuItem, checked, -4, -4))
                }
            }
        }
        return items
    }

    private fun openGuidedFragment(typeConstant: Int, items: ArrayList<Item>) {
        // The type set here is read back in the click handler to pick which default to overwrite.
        val chooserFragment = ChannelSettingsChooserFragment()
        chooserFragment.type = typeConstant
        chooserFragment.setiGuidedActionsClicked(object: ChannelSettingsChooserFragment.IGuidedActionsClicked {
            override fun onGuidedActionClicked(item: Item) {
                when (chooserFragment.type) {
                    // Labels are mapped back to stored values by comparing them with the same
                    // localized strings used to build the lists, so the default, auto and off
                    // entries are saved as zxx and all other items under their own name.
                    1 -> ChannelController.getDefaultSettings().audio = if (item.name == resources.getString(R.string.track_selection_default)) "zxx" else item.name
                    2 -> ChannelController.getDefaultSettings().video = if (item.name == resources.getString(R.string.track_selection_auto)) "zxx" else item.name
                    3 -> ChannelController.getDefaultSettings().subtitles = if (item.name == resources.getString(R.string.track_selection_off)) "zxx" else item.name
                }
                // The event is posted and the save is sent after the new value is already set on
                // ChannelController's default settings object, and both happen before finish.
                EventBus.getDefault().post(DefaultSettingsChangedEvent())
                MHApi.getInstance().saveGlobalSettings(ChannelController.getDefaultSettings())
                finish()
            }
        })
        val args = Bundle()
        // Items reach the fragment through the list argument, so Item has to be Parcelable.
        args.putParcelableArrayList("list", items)
        chooserFragment.arguments = args
        GuidedStepSupportFragment.add(supportFragmentManager, chooserFragment)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        val container = findViewById<FrameLayout>(R.id.global_settings_container)
        val childView = container.getChildAt(0)

        // Back is acted on only on key up, and returning true there skips the default back
        // handling in favour of the settings menu; the key-down event still goes to super.
        if(event != null && event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            openMenu(this, "open_settings")
            return true
        }
        else if(childView != null && childView  is CustomChangePinView){
            // Up and down moves are handed to the PIN form and then also passed to super, because
            // this branch does not return. Number keys instead return the form's own result, which
            // lets digits reach its focused field.
            if (DPadKeyHelper.isDownNavigationEvent(event?.keyCode) || DPadKeyHelper.isUpNavigationEvent(event?.keyCode)) {
                childView.dispatchKeyEvent(event)
            }
            if (DPadKeyHelper.isNumberKeyEvent(event?.keyCode ?: 0)) {
                return childView.dispatchKeyEvent(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }


}
