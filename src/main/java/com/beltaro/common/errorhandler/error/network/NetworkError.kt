/*
 * Maps network failures to a fixed set of error entries and turns each entry into a
 * NetworkException of type AppError. The failures come from HTTP status codes, thrown I/O
 * exceptions and fixed app codes. The companion picks an entry from a response code or a caught
 * exception. When no entry fits, it builds a plain exception or an Unknown one carrying the
 * original message. Each entry can build its own exception, with the stored message and
 * localization key, with extra params, or with a replacement message.
 */
package com.beltaro.common.errorhandler.error.network

import com.dravifen.CiscoLogger
import errors.ErrorType

/**
 * Enum for network layer errors.
 */
enum class NetworkError(val code: Int, val message: String, val jsLocalizationKey: String? = null) {

    /**
     * Codes are unique across all entries, so a code lookup matches at most one of them.
     */
    NetworkConflict(409, "Changes conflict with current state in the server", "networkError.networkConflict"),
    NetworkForbidden(403, "Sorry, you do not have permission to view the requested file or resource", "networkError.networkForbidden"),
    NetworkInternalServer(500, "Something wrong with network request, please try again", "networkError.networkInternalServer"),
    NetworkNotFound(404, "Sorry, can not find requested resource", "networkError.networkNotFound"),
    NetworkRequestTimeOut(-1001, "Time out", "networkError.networkRequestTimeOut"),
    NetworkUnauthorized(401, "Unauthorized, please login again", "networkError.networkUnauthorized"),
    /**
     * Shares its localization key with NetworkUnauthorized but carries its own code.
     */
    NetworkUnauthorizedForSwitch(-1003, "Unauthorized, please login again", "networkError.networkUnauthorized"),
    PasswordAgeOut(-2001, "Password is aged out", "networkError.passwordAgingOut"),
    InvalidCertFile(-2000, "Invalid Certificate File", "networkError.invalidCertFile"),
    Unknown(-1002, "Unknown reason error occurred.", "commonError.unknown");


    companion object {
        /**
         * Builds an AppError exception with no localization key and no params.
         */
        fun createException(code: Int, name: String, message: String): NetworkException {
            return NetworkException(ErrorType.AppError, code, name, message, null, null)
        }

        /**
         * The entry with the HTTP status [code] when there is one, else a plain exception with
         * that code, named [name], carrying the server's [message] (or [name] when it is empty).
         */
        fun fromResponse(code: Int, name: String, message: String): NetworkException {
            // A known status wins and the server's message is dropped; for example 404 always
            // gives NetworkNotFound's fixed text. Unmatched codes such as 418 with an empty
            // message use the name as the message.
            entries.firstOrNull { it.code == code }?.let { return it.exception }
            return createException(code, name, message.ifEmpty { name })
        }

        /**
         * A timeout gives [NetworkRequestTimeOut], a TLS failure [InvalidCertFile], anything else
         * an unknown error with the exception's message.
         */
        fun fromException(exception: Exception): NetworkException {
            // Branch order matters: an existing NetworkException passes through unchanged before
            // any I/O mapping is tried. SocketTimeoutException is a subclass of
            // InterruptedIOException, so both land on the timeout entry.
            return when (exception) {
                is NetworkException -> exception
                is java.net.SocketTimeoutException, is java.io.InterruptedIOException -> NetworkRequestTimeOut.exception
                is javax.net.ssl.SSLException -> InvalidCertFile.exception
                else -> toUnknownException(exception)
            }
        }

        fun toUnknownException(exception: Exception): NetworkException {
            // Logs the original exception before wrapping it, so the stack-free result still
            // leaves a trace.
            CiscoLogger.logCore.logError(Companion::class.java.simpleName,
                "DeviceDriverException toUnknownException with message:${exception.message} $exception")
            val error = Unknown
            // Keeps Unknown's code and localization key but uses the literal name "Unknown". It
            // also uses the thrown exception's message, falling back to the entry's default text
            // only when that message is null.
            return NetworkException(error.type, error.code, "Unknown", exception.message ?: error.message,
                error.jsLocalizationKey, null)
        }
    }

    fun getExceptionWithParams(params: Map<String, String>): NetworkException {
        // Same as exception but carries params for the localized text.
        return NetworkException(type, this.code, this.name, this.message, jsLocalizationKey, params)
    }

    fun getExceptionWithMessage(message: String): NetworkException {
        // No localization key is passed, so only the given message describes the error.
        return NetworkException(type, this.code, this.name, message, null, null)
    }

    /**
     * Each read builds a new exception instance rather than sharing one.
     */
    val exception: NetworkException
        get() = NetworkException(type, this.code, this.name, this.message, jsLocalizationKey, null)

    val type: ErrorType
        get() = ErrorType.AppError

}
