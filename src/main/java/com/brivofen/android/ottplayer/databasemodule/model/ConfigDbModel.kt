package com.brivofen.android.ottplayer.databasemodule.model

/**
 * Configuration database object
 *
 * @property baseUrl
 * @property currentTimeMillis
 * @property loginDomain
 * @property hockeyAppId
 */
class ConfigDbModel(val baseUrl: String?,
                    val currentTimeMillis: Long?,
                    val loginDomain: String?,
                    val hockeyAppId: String?)
