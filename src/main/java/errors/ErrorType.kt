/*
 * Two error categories; AppException defaults to AppError.
 */
package errors

enum class ErrorType {

    AppError,

    DeviceError

}
