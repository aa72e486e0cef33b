package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

/**
 * Holds base data for a single main card/item.
 */
class MainSettingsHolder
/**
 * Public constructor.
 *
 * @param title             = Title of card/item.
 * @param iconId            = Resource id of icon for main image.
 * @param cardId            = Id of card to represent position in settings menu.
 * @param gridRowPosition   = Position of main card/item row position.
 * @param gridColumnPosition= Position of main card/item column position.
 */
(val title: String, val iconId: Int, val cardId: Int, val gridRowPosition: Int, val gridColumnPosition: Int)
