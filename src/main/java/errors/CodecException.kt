package errors

/**
 * Failure inside a device codec while encoding or decoding a request.
 */
class CodecException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
