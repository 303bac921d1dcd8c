/*
 * Lists the failures a device driver layer can report, each with a code, a default message and a
 * localization key, and turns entries into DeviceDriverException objects through the same
 * property-and-builder pattern used for other error enums. The companion object also converts
 * arbitrary exceptions: fromException keeps an existing codec error, parses a JSON message of name
 * and message into a codec-coded exception, or wraps the raw text; toUnknownException logs and
 * maps anything onto Unknown. Both converters rely on CodecError and Unknown having fixed codes.
 */
package com.beltaro.dal.deviceDriver.exception

import org.json.JSONObject
import errors.ErrorCodes
import errors.ErrorType
import com.dravifen.CiscoLogger as CiscoLog

/**
 * Codes are offsets from ErrorCodes.size400k. Offsets 16 and 20 are not assigned, and CodecError and Unknown
 * sit at +100 and +200.
 */
enum class DeviceDriverError(
    val code: Int,
    val message: String,
    val jsLocalizationKey: String? = null
) {
    DriverNotFound(
        ErrorCodes.size400k + 1,
        "Driver not found.",
        "deviceDriverError.driverNotFound"
    ),
    CodecInvokeFail(
        ErrorCodes.size400k + 2,
        "Something wrong with this request.",
        "deviceDriverError.codecInvokeFail"
    ),
    AbortRequestTransaction(
        ErrorCodes.size400k + 3,
        "You request was abort, please try again later.",
        "deviceDriverError.abortRequestTransaction"
    ),
    TransactionExpired(
        ErrorCodes.size400k + 4,
        "Transaction expired.",
        "deviceDriverError.transactionExpired"
    ),
    RetryCountExceeded(
        ErrorCodes.size400k + 5,
        "Try count has exceeded limit.",
        "deviceDriverError.retryCountExceeded",
    ),
    NotSupport(
        ErrorCodes.size400k + 6,
        "Not support.",
        "deviceDriverError.notSupport",
    ),
    NotSupportWithNotValidFilePath(
        ErrorCodes.size400k + 7,
        "The operation is not support.",
        "deviceDriverError.notSupportWithNotValidFilePath",
    ),
    NotSupportWithCodecNotFound(
        ErrorCodes.size400k + 8,
        "The operation is not support.",
        "deviceDriverError.notSupportWithCodecNotFound",
    ),
    NotSupportWithInvalidCodec(
        ErrorCodes.size400k + 9,
        "The operation is not support.",
        "deviceDriverError.sotSupportWithInvalidCodec",
    ),
    SerializationFailed(
        ErrorCodes.size400k + 10,
        "Serialization failed.",
        "deviceDriverError.serializationFailed"
    ),
    CredentialNotExist(
        ErrorCodes.size400k + 11,
        "Credential not exist.",
        "deviceDriverError.credentialNotExist"
    ),
    MethodNotImplement(
        ErrorCodes.size400k + 12,
        "Method Not Implemented.",
        "deviceDriverError.methodNotImplement"
    ),
    TransportError(
        ErrorCodes.size400k + 13,
        "Transport Error.",
        "deviceDriverError.transportError"
    ),
    ManipulationErrors(
        ErrorCodes.size400k + 14,
        "Manipulation Error.",
        "deviceDriverError.manipulationErrors"
    ),
    UnknownManagementProtocol(
        ErrorCodes.size400k + 15,
        "Unknown Management Protocol.",
        "deviceDriverError.unknownManagementProtocol"
    ),
    RequestTimeout(
        ErrorCodes.size400k + 17,
        "Request Timeout.",
        "deviceDriverError.requestTimeout"
    ),
    AuthenticationFailed(
        ErrorCodes.size400k + 18,
        "Authentication Failed.",
        "deviceDriverError.authenticationFailed"
    ),
    PortUnreachable(
        ErrorCodes.size400k + 19,
        "Port Unreachable.",
        "deviceDriverError.portUnreachable"
    ),
    ManagementProtocolError(
        ErrorCodes.size400k + 21,
        "Management Protocol Error.",
        "deviceDriverError.managementProtocolError"
    ),
    HostUnreachable(
        ErrorCodes.size400k + 22,
        "Host Unreachable.",
        "deviceDriverError.hostUnreachable"
    ),
    InvalidCredential(
        ErrorCodes.size400k + 23,
        "Invalid Credential.",
        "deviceDriverError.invalidCredential"
    ),
    FileNotFound(
        ErrorCodes.size400k + 24,
        "File not found.",
        "deviceDriverError.fileNotFound"
    ),
    PortNotExists(
        ErrorCodes.size400k + 25,
        "Port Not Exists.",
        "deviceDriverError.portNotExists"
    ),
    CodecError(
        ErrorCodes.size400k + 100,
        "Codec Error.",
        "deviceDriverError.codecError"
    ),
    Unknown(
        ErrorCodes.size400k + 200,
        "Unknown reason error occurred.",
        "commonError.unknown"
    );

    /**
     * Created anew on each access with the entry's stock message and key and null params.
     */
    val exception: DeviceDriverException
        get() = DeviceDriverException(this.type, this.code, this.name,this.message,  this.jsLocalizationKey, null)

    /**
     * Replaces the message and also passes null for the key, so only code, name and the new text
     * carry over.
     */
    fun getExceptionWithMessage(message: String) : DeviceDriverException {
        return DeviceDriverException(this.type, this.code, this.name, message,  null, null)
    }

    /**
     * Leaves message and key as defined and adds params.
     */
    fun getExceptionWithParams(params: Map<String, String>): DeviceDriverException {
        return DeviceDriverException(this.type, this.code, this.name, this.message,  this.jsLocalizationKey, params)
    }

    val type: ErrorType
        get() = ErrorType.AppError

    companion object {
        /**
         * Matches by code alone, so any DeviceDriverException carrying CodecError's code counts,
         * whatever its name or type.
         */
        private fun isCodecError(exception: Exception): Boolean {
            return exception is DeviceDriverException && exception.code == CodecError.code
        }

        /**
         * Same text as the message of the three NotSupportWith entries.
         */
        const val NOT_SUPPORT_MSG = "The operation is not support."
        /**
         * Every path returns an exception with CodecError's code: the same instance if it already
         * is one, a stock CodecError when the message is null, a parsed exception when the message
         * is JSON with string fields "name" and "message", or CodecError with the raw message
         * otherwise. A DeviceDriverException with another code is not passed through but rebuilt
         * here.
         */
        fun fromException(exception: Exception): DeviceDriverException{
            if (isCodecError(exception)) {
                return exception as DeviceDriverException
            }

            // A null message cannot be parsed, so the stock CodecError is returned with its own
            // message and key.
            val message = exception.message ?: return CodecError.exception
            val code = CodecError.code
            return try {
                // Inside run the inner message shadows the outer one, so the constructor below
                // gets the JSON field, not the raw text.
                JSONObject(message).run {
                    val name = getString("name")
                    val message = getString("message")
                    // A numeric name is an error code reported by the device itself
                    val type = if (name.toIntOrNull()==null) ErrorType.AppError else ErrorType.DeviceError
                    // E.g. {"name":"42","message":"Busy"} yields type DeviceError, code size400k +
                    // 100, name "42", message "Busy"; with name "Timeout" the type is AppError
                    // instead.
                    DeviceDriverException(type = type, code = code, name = name, message = message, jsLocalizationKey = null, jsParams = null )
                }
            } catch (e: Exception) {
                // Reached when the text is not a JSON object or lacks either string field, since
                // getString throws then; the raw text becomes the message and the key is null.
                CodecError.getExceptionWithMessage(message)
            }
        }

        /**
         * Uses the caught message when present, else Unknown's default, keeping Unknown's code
         * size400k + 200, name and key "commonError.unknown".
         */
        fun toUnknownException(exception: Exception): DeviceDriverException {
            CiscoLog.logCore.logError(Companion::class.java.simpleName, "DeviceDriverException toUnknownException with message:${exception.message} $exception")
            return DeviceDriverException(Unknown.type, Unknown.code, Unknown.name,
                exception.message?:Unknown.message, Unknown.jsLocalizationKey, null)
        }
    }

}
