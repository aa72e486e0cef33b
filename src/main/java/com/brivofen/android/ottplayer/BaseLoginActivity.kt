/*
 * Top-level constants shared across the package: preference and intent-extra keys, flavor names
 * compared with BuildConfig.FLAVOR, timing values, two app identifiers, an API version path
 * segment and common strings.
 */
package com.brivofen.android.ottplayer

const val TOKEN_EXPIRE_TIME = "token_expire_time"
const val LOGIN_INPUT_DELAY_TRESHOLD = 3000
const val NO_NET_TOAST_DURATION = 6000
const val IS_DEV_KEY = "IS_DEV"
const val SUBSCRIPTION_NEEDED = "subscription_needed"
const val EMPTY = ""
const val KEY_CODE_MODIFIER = 7
const val SPACE_CHAR = " "
const val MEDIA_HUB_FLAVOR = "mediahubFlavor"
const val TELEKABEL_FLAVOR = "telekabelFlavor"
const val DEFAULT_REQUEST_TIME = 250L
const val MAX_ANIMATION_DURATION = 500

const val MEDIAHUB_HOCKEY_APP_ID_PROD = "HOCKEY_APP_ID_PROD_PLACEHOLDER" //prod
const val MEDIAHUB_HOCKEY_APP_ID_BETA = "HOCKEY_APP_ID_BETA_PLACEHOLDER" //beta
const val V1 = "/v1/"
