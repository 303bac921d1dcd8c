/*
 * Declares AsdException, which passes its type, code, name, message and optional localization
 * fields unchanged to AppException.
 */
package com.beltaro.service.device.asdService.error

import errors.AppException
import errors.ErrorType

class AsdException(
    type: ErrorType, code: Int, name: String, message: String, jsLocalizationKey: String? = null,
    jsParams: Map<String, String>? = null
) : AppException(type, code, name, message, jsLocalizationKey, jsParams)
