/*
 * Open AppException subclass in the database error package that passes every argument through
 * unchanged, with the localization key and params defaulting to null.
 */
package com.beltaro.common.errorhandler.error.database

import errors.AppException
import errors.ErrorType

open class DatabaseException (
    type: ErrorType,
    code: Int,
    name: String,
    message: String,
    jsLocalizationKey: String? = null,
    jsParams: Map<String, String>? = null) : AppException(type, code, name, message, jsLocalizationKey, jsParams) {

}
