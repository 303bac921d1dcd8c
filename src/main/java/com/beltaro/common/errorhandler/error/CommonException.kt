/*
 * Open AppException subclass built by CommonError; it forwards arguments unchanged, with the
 * localization key and params optional.
 */
package com.beltaro.common.errorhandler.error

import errors.AppException
import errors.ErrorType

open class CommonException (
    type: ErrorType,
    code: Int,
    name: String,
    message: String,
    jsLocalizationKey: String? = null,
    jsParams: Map<String, String>? = null) : AppException(type, code, name, message, jsLocalizationKey, jsParams) {

}
