/*
 * Subclass of AppException that passes all six arguments straight through, with the localization
 * key and params defaulting to null.
 */
package com.beltaro.cbdTethered.service

import errors.AppException
import errors.ErrorType

class CBDShowTechException(
    type: ErrorType,
    code: Int,
    name: String,
    message: String,
    jsLocalizationKey: String? = null,
    jsParams: Map<String, String>? = null
) : AppException(type, code, name, message, jsLocalizationKey, jsParams) {
}
