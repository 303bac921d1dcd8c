/*
 * Enum of common errors, currently only Unknown, that builds CommonException instances carrying
 * its code, name, message and localization key. Every entry reports ErrorType.AppError.
 */
package com.beltaro.common.errorhandler.error

import errors.ErrorCodes
import errors.ErrorType

/**
 * Error: [CommonError]
 */
enum class CommonError (val code: Int, val message: String, val jsLocalizationKey: String? = null) {
    Unknown(
        code = ErrorCodes.size50k + 2, message = "Unknown error", jsLocalizationKey = "commonError.unknown"
    );

    val type: ErrorType
        get() = ErrorType.AppError

    /**
     * A new exception is built on each access.
     */
    val exception: CommonException
        get() = CommonException(type, code, name, message, jsLocalizationKey)

    /**
     * The custom message replaces the default, and the localization key is dropped, so it is null.
     */
    fun getExceptionWithMessage(message: String): CommonException = CommonException(type, code, name, message)

    /**
     * Keeps the default message and key and attaches the given params.
     */
    fun getExceptionWithParams(params: Map<String, String>): CommonException {
        return CommonException(
            type, code, name, message, jsLocalizationKey, params
        )
    }
}
