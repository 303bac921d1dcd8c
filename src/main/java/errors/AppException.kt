/*
 * Base class for app exceptions, carrying an error type, a numeric code, a name, and an optional
 * JS localization key with parameters.
 */
package errors

/**
 * type has a default but comes before required parameters, so callers must use named arguments to
 * leave it out.
 */
abstract class AppException(open val type: ErrorType = ErrorType.AppError, open val code: Int, open val name: String, message: String, open val jsLocalizationKey: String?, open val jsParams: Map<String, String>?) : Exception(message)
