package com.beltaro.dal.deviceDriver.exception

import org.json.JSONObject
import s2.b_2
import s2.c_2
import com.dravifen.b_2 as CiscoLog

/**
 * Codes are offsets from b_2.a.d(). Offsets 16 and 20 are not assigned, and CodecError and Unknown
 * sit at +100 and +200.
 */
enum class DeviceDriverError(
    val code: Int,
    val message: String,
    val jsLocalizationKey: String? = null
) {
    DriverNotFound(
        b_2.a.d() + 1,
        "Driver not found.",
        "deviceDriverError.driverNotFound"
    ),
    CodecInvokeFail(
        b_2.a.d() + 2,
        "Something wrong with this request.",
        "deviceDriverError.codecInvokeFail"
    ),
    AbortRequestTransaction(
        b_2.a.d() + 3,
        "You request was abort, please try again later.",
        "deviceDriverError.abortRequestTransaction"
    ),
    TransactionExpired(
        b_2.a.d() + 4,
        "Transaction expired.",
        "deviceDriverError.transactionExpired"
    ),
    RetryCountExceeded(
        b_2.a.d() + 5,
        "Try count has exceeded limit.",
        "deviceDriverError.retryCountExceeded",
    ),
    NotSupport(
        b_2.a.d() + 6,
        "Not support.",
        "deviceDriverError.notSupport",
    ),
    NotSupportWithNotValidFilePath(
        b_2.a.d() + 7,
        "The operation is not support.",
        "deviceDriverError.notSupportWithNotValidFilePath",
    ),
    NotSupportWithCodecNotFound(
        b_2.a.d() + 8,
        "The operation is not support.",
        "deviceDriverError.notSupportWithCodecNotFound",
    ),
    NotSupportWithInvalidCodec(
        b_2.a.d() + 9,
        "The operation is not support.",
        "deviceDriverError.sotSupportWithInvalidCodec",
    ),
    SerializationFailed(
        b_2.a.d() + 10,
        "Serialization failed.",
        "deviceDriverError.serializationFailed"
    ),
    CredentialNotExist(
        b_2.a.d() + 11,
        "Credential not exist.",
        "deviceDriverError.credentialNotExist"
    ),
    MethodNotImplement(
        b_2.a.d() + 12,
        "Method Not Implemented.",
        "deviceDriverError.methodNotImplement"
    ),
    TransportError(
        b_2.a.d() + 13,
        "Transport Error.",
        "deviceDriverError.transportError"
    ),
    ManipulationErrors(
        b_2.a.d() + 14,
        "Manipulation Error.",
        "deviceDriverError.manipulationErrors"
    ),
    UnknownManagementProtocol(
        b_2.a.d() + 15,
        "Unknown Management Protocol.",
        "deviceDriverError.unknownManagementProtocol"
    ),
    RequestTimeout(
        b_2.a.d() + 17,
        "Request Timeout.",
        "deviceDriverError.requestTimeout"
    ),
    AuthenticationFailed(
        b_2.a.d() + 18,
        "Authentication Failed.",
        "deviceDriverError.authenticationFailed"
    ),
    PortUnreachable(
        b_2.a.d() + 19,
        "Port Unreachable.",
        "deviceDriverError.portUnreachable"
    ),
    ManagementProtocolError(
        b_2.a.d() + 21,
        "Management Protocol Error.",
        "deviceDriverError.managementProtocolError"
    ),
    HostUnreachable(
        b_2.a.d() + 22,
        "Host Unreachable.",
        "deviceDriverError.hostUnreachable"
    ),
    InvalidCredential(
        b_2.a.d() + 23,
        "Invalid Credential.",
        "deviceDriverError.invalidCredential"
    ),
    FileNotFound(
        b_2.a.d() + 24,
        "File not found.",
        "deviceDriverError.fileNotFound"
    ),
    PortNotExists(
        b_2.a.d() + 25,
        "Port Not Exists.",
        "deviceDriverError.portNotExists"
    ),
    CodecError(
        b_2.a.d() + 100,
        "Codec Error.",
        "deviceDriverError.codecError"
    ),
    Unknown(
        b_2.a.d() + 200,
        "Unknown reason error occurred.",
        "commonError.unknown"
    );

    /**
     * A getter, so every read builds a new DeviceDriverException.
     */
    val exception: DeviceDriverException
        get() = DeviceDriverException(this.type, this.code, this.name,this.message,  this.jsLocalizationKey, null)

    fun getExceptionWithMessage(message: String) : DeviceDriverException {
        return DeviceDriverException(this.type, this.code, this.name, message,  null, null)
    }

    fun getExceptionWithParams(params: Map<String, String>): DeviceDriverException {
        return DeviceDriverException(this.type, this.code, this.name, this.message,  this.jsLocalizationKey, params)
    }

    val type: c_2
        get() = c_2.AppError

    companion object {
        /**
         * Matches on the code alone, so any DeviceDriverException carrying CodecError's code
         * counts, including ones built from parsed JSON.
         */
        private fun isCodecError(exception: Exception): Boolean {
            return exception is DeviceDriverException && exception.code == CodecError.code
        }

        /**
         * Equal to the message of the three NotSupportWith entries.
         */
        const val NOT_SUPPORT_MSG = "The operation is not support."
        /**
         * An existing codec error is returned unchanged. A null message gives the plain
         * CodecError. Otherwise the message is read as a JSON object with "name" and "message".
         * For example, {"name":"12","message":"x"} gives type DeviceError, name "12", message "x".
         * If the name is not numeric, the type is AppError.
         */
        fun toDeviceDriverException(exception: Exception): DeviceDriverException{
            if (isCodecError(exception)) {
                return exception as DeviceDriverException
            }

            val message = exception.message ?: return CodecError.exception
            // Every parsed result keeps CodecError's code, so only the type and name tell
            // device-reported errors apart from codec errors.
            val code = CodecError.code
            return try {
                JSONObject(message).run {
                    val name = getString("name")
                    val message = getString("message")
                    // A numeric name is an error code reported by the device itself
                    val type = if (name.toIntOrNull()==null) c_2.AppError else c_2.DeviceError
                    DeviceDriverException(type = type, code = code, name = name, message = message, jsLocalizationKey = null, jsMessageParams = null )
                }
            } catch (e: Exception) {
                CodecError.getExceptionWithMessage(message)
            }
        }

        fun toUnknownException(exception: Exception): DeviceDriverException {
            // Logs before rewrapping so the original exception's text is recorded even though only
            // its message is kept.
            CiscoLog.a.h(Companion::class.java.simpleName, "DeviceDriverException toUnknownException with message:${exception.message} $exception")
            return DeviceDriverException(Unknown.type, Unknown.code, Unknown.name,
                exception.message?:Unknown.message, Unknown.jsLocalizationKey, null)
        }
    }

}
