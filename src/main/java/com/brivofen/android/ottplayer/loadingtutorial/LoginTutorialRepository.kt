/*
 * Process-wide singleton that hands out loading-screen tutorials and cycling loading-message ids.
 * Short updates always get a logo-only model, whose getTutorialText returns null because it has no
 * description. Long updates draw at random without replacement from a pool of twelve tutorials,
 * which is refilled once empty, so none repeats until all have been shown. Loading messages rotate
 * through four ids in order.
 */
package com.brivofen.android.ottplayer.loadingtutorial

import com.brivofen.android.ottplayer.R

import java.util.Random

object LoginTutorialRepository{

    private val tutorials = mutableListOf<LoginTutorialModel>()
    private val loadingTexts = mutableListOf<Int>()
    /**
     * Index of the next loading text, brought back into range by wrapping before each read.
     */
    private var currentLoadingState = 0

    fun getNextTutorial(isLongUpdate: Boolean): LoginTutorialModel {
        if(!isLongUpdate){
            return getLogoTutorial()
        }

        // Refills before drawing, since nextInt on an empty pool would throw.
        if(tutorials.isEmpty()){
            initTutorials()
        }
        val itemIndex = Random().nextInt(tutorials.size)
        val model = tutorials[itemIndex]
        // Removing the drawn tutorial keeps it from returning until the pool is refilled.
        tutorials.removeAt(itemIndex)

        return model
    }

    private fun getLogoTutorial(): LoginTutorialModel{
        // Passes a drawable id as startId and sets no description.
        return LoginTutorialModel(R.drawable.loading_image_logo)
    }

    fun getNextLoadingTextId(): Int{
        // Wraps after the fourth call: loading_state_one, two, tree, four, then one again.
        if(currentLoadingState >= loadingTexts.size){
            currentLoadingState = 0
        }
        val loadingResId = loadingTexts[currentLoadingState]
        currentLoadingState++
        return loadingResId
    }

    private fun initTutorials(){
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, R.string.tutorial_button_apps, R.string.tutorial_action_apps))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, R.string.tutorial_button_back, R.string.tutorial_action_back))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, R.string.tutorial_button_channels, R.string.tutorial_action_channels))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, R.string.tutorial_button_backwards, R.string.tutorial_action_backwards))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, descriptionTextId = R.string.tutorial_action_play))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, descriptionTextId = R.string.tutorial_action_grid))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, descriptionTextId = R.string.tutorial_action_settings))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, descriptionTextId = R.string.tutorial_action_channel_number))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, descriptionTextId = R.string.tutorial_action_channels_menu))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, descriptionTextId = R.string.tutorial_action_categories))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, descriptionTextId = R.string.tutorial_action_next))
        tutorials.add(LoginTutorialModel(R.string.tutorial_action_did_you_know, descriptionTextId = R.string.tutorial_action_audio_sub))
    }

    /**
     * Runs after the property initializers above, so both lists already exist. This also fills
     * loadingTexts before getNextLoadingTextId can index it.
     */
    init {
        initTutorials()
        loadingTexts.add(R.string.loading_state_one)
        loadingTexts.add(R.string.loading_state_two)
        loadingTexts.add(R.string.loading_state_tree)
        loadingTexts.add(R.string.loading_state_four)
    }
}
