/*
 * Classifies raw Android key codes from a remote or keyboard into the app's input actions: digits,
 * volume, directions, paging, enter and play/pause. Each check except isPlayPauseEvent first
 * passes the code through getMappedKeyCodeForDevice and compares the result against a fixed set of
 * KeyEvent constants. The object has no state, so the checks can be called in any order and from
 * anywhere. The nullable variants return false for a null code.
 */
package com.brivofen.android.ottplayer.helper

import android.view.KeyEvent

object DPadKeyHelper {

    //KODI Key code
    const val CODE_KODI = 472

    /**
     * Matches both the top-row digits and the numeric keypad digits, so either row counts as a
     * number key.
     */
    fun isNumberKeyEvent(keyCode: Int): Boolean {
        val mappedKey = getMappedKeyCodeForDevice(keyCode)
        return (mappedKey == KeyEvent.KEYCODE_0
                || mappedKey == KeyEvent.KEYCODE_1
                || mappedKey == KeyEvent.KEYCODE_2
                || mappedKey == KeyEvent.KEYCODE_3
                || mappedKey == KeyEvent.KEYCODE_4
                || mappedKey == KeyEvent.KEYCODE_5
                || mappedKey == KeyEvent.KEYCODE_6
                || mappedKey == KeyEvent.KEYCODE_7
                || mappedKey == KeyEvent.KEYCODE_8
                || mappedKey == KeyEvent.KEYCODE_9

                || mappedKey == KeyEvent.KEYCODE_NUMPAD_0
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_1
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_2
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_3
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_4
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_5
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_6
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_7
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_8
                || mappedKey == KeyEvent.KEYCODE_NUMPAD_9)
    }

    fun isVolumeEvent(keyCode: Int): Boolean {
        val mappedKey = getMappedKeyCodeForDevice(keyCode)
        return (mappedKey == KeyEvent.KEYCODE_VOLUME_DOWN
                || mappedKey == KeyEvent.KEYCODE_VOLUME_UP)
    }

    /**
     * Only DPAD_LEFT counts here, whereas isLeftNavigationEvent also accepts SHIFT_LEFT.
     */
    fun isBackwardNavigationEvent(keyEvent: Int): Boolean {
        return (getMappedKeyCodeForDevice(keyEvent)) == KeyEvent.KEYCODE_DPAD_LEFT
    }

    /**
     * DPAD_CENTER counts as moving forward as well as entering, so a center press makes both this
     * check and isEnterKeyEvent return true.
     */
    fun isForwardNavigationEvent(keyEvent: Int): Boolean {
        return (getMappedKeyCodeForDevice(keyEvent)) == KeyEvent.KEYCODE_DPAD_CENTER
                || (getMappedKeyCodeForDevice(keyEvent)) == KeyEvent.KEYCODE_DPAD_RIGHT
    }

    fun isEnterKeyEvent(keyEvent: Int): Boolean {
        return (getMappedKeyCodeForDevice(keyEvent)) == KeyEvent.KEYCODE_DPAD_CENTER
    }

    /**
     * Channel up is treated the same as D-pad up, so zapping keys also move the selection up.
     */
    fun isUpNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode != null) {
            (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_UP || getMappedKeyCodeForDevice(
                keyCode
            ) == KeyEvent.KEYCODE_CHANNEL_UP)
        } else {
            false
        }
    }

    /**
     * Channel down is treated the same as D-pad down.
     */
    fun isDownNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode != null) {
            (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_DOWN || getMappedKeyCodeForDevice(
                keyCode
            ) == KeyEvent.KEYCODE_CHANNEL_DOWN)
        } else false
    }

    /**
     * A left shift key press also counts as moving left.
     */
    fun isLeftNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode != null) {
            (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_LEFT || getMappedKeyCodeForDevice(
                keyCode
            ) == KeyEvent.KEYCODE_SHIFT_LEFT)
        } else false
    }

    /**
     * A right shift key press also counts as moving right.
     */
    fun isRightNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode != null) {
            (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_DPAD_RIGHT || getMappedKeyCodeForDevice(
                keyCode
            ) == KeyEvent.KEYCODE_SHIFT_RIGHT)
        } else false
    }

    /**
     * The media next key pages down like PAGE_DOWN.
     */
    fun isPageDownNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode != null) {
            (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_PAGE_DOWN || getMappedKeyCodeForDevice(
                keyCode
            ) == KeyEvent.KEYCODE_MEDIA_NEXT)
        } else false
    }

    /**
     * The media previous key pages up like PAGE_UP.
     */
    fun isPageUpNavigationEvent(keyCode: Int?): Boolean {
        return if (keyCode != null) {
            (getMappedKeyCodeForDevice(keyCode) == KeyEvent.KEYCODE_PAGE_UP || getMappedKeyCodeForDevice(
                keyCode
            ) == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        } else false
    }

    /**
     * Compares the raw code directly without the device mapping; PLAY_PAUSE, PLAY, PAUSE and BREAK
     * all toggle playback.
     */
    fun isPlayPauseEvent(keyCode: Int?): Boolean {
        return if (keyCode != null) {
            (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                    keyCode == KeyEvent.KEYCODE_BREAK)
        } else false
    }

    /**
     * Returns the code unchanged, so every mapped check compares the key code exactly as the
     * system delivered it.
     */
    fun getMappedKeyCodeForDevice(code: Int): Int {
        return code
    }
}
