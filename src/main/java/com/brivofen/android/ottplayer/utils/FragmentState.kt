/*
 * Lists the states a fragment can be in: closed, opening, open and closing, plus a separate
 * browsing state.
 */
package com.brivofen.android.ottplayer.utils

enum class FragmentState {
    CLOSED, OPENING, OPEN, CLOSING, BROWSING
}
