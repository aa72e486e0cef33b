/*
 * Delay before a bound grid selects the playing channel.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

const val SELECT_DELAY = 1300L
