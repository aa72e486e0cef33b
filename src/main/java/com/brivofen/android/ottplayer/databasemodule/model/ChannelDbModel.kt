package com.brivofen.android.ottplayer.databasemodule.model

/**
 * Database channel object
 *
 * @property name
 * @property id
 * @property category
 * @property tumblrUrl
 * @property position
 * @property age
 * @property audio
 * @property subtitles
 * @property resolution
 * @property logos
 * @property baseUrl
 * @property access
 * @property visibility
 * @property locked
 */
class ChannelDbModel(val name: String?,
                     val id: String?,
                     val category: Long?,
                     val tumblrUrl: String?,
                     val position: Int?,
                     val age: Int?,
                     val audio: String?,
                     val subtitles: String?,
                     val resolution: String?,
                     val logos: String?,
                     val baseUrl: String?,
                     val access: Int?,
                     val visibility: Boolean,
                     val locked: Boolean)
