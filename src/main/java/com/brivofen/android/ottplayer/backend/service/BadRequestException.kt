/*
 * Exception that carries an optional ErrorBody, which may be null.
 */
package com.brivofen.android.ottplayer.backend.service

import com.brivofen.android.ottplayer.backend.rest.model.ErrorBody

class BadRequestException(val errorBody: ErrorBody?) : Exception()
