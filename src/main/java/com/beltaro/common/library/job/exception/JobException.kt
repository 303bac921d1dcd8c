package com.beltaro.common.library.job.exception

import com.google.gson.annotations.Expose
import errors.AppException
import errors.ErrorType

/**
 * Exception with type, code, name, message, jsLocalizationKey and jsParams
 * @property type [ErrorType] error type
 * @property code [Int] error code
 * @property name [String] error name
 * @property message [String] error message
 * @property jsLocalizationKey [String] localization key returned from JS
 * @property jsParams [Map] parameters returned from JS for localization
 * @constructor Create object with parameters
 */
data class JobException(
    @Expose override var type: ErrorType,
    @Expose override var code: Int,
    @Expose override var name: String,
    @Expose override var message: String,
    @Expose override var jsLocalizationKey: String? = null,
    @Expose override var jsParams: Map<String, String>? = null
) : AppException(type, code, name, message, jsLocalizationKey, jsParams)
