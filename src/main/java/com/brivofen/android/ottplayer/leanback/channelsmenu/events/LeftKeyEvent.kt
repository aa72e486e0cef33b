/*
 * An empty class whose instances carry no data beyond their type.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.events

class LeftKeyEvent
