/*
 * Open network-layer exception that hands its type, code, name, message, localization key and
 * params to AppException unchanged.
 */
package com.beltaro.common.errorhandler.error.network

import errors.AppException
import errors.ErrorType

open class NetworkException(type: ErrorType, code: Int, name: String, message: String,
                            jsLocalizationKey: String? = null, jsParams: Map<String, String>? = null) :
    AppException(type, code, name, message, jsLocalizationKey, jsParams)
