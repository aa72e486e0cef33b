package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.backend.rest.model.Images

/**
 * Simple util object containing methods for extracting channel logo links of different styles and colours
 */
object ChannelLogosUtil {

    /** 350 png logo, white theme */
    fun extractWhiteLogo(images: Images?) = "${images?.baseURL}${images?.png350White}"

    /** 350 png logo, white theme with left aligned icon */
    fun extractLeftWhiteLogo(images: Images?) = "${images?.baseURL}${images?.png350LeftWhite}"

    /** 700 png logo, white theme */
    fun extractBigWhiteLogo(images: Images?) = "${images?.baseURL}${images?.png700White}"
}
