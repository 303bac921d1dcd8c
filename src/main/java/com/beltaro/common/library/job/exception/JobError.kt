/*
 * Catalogs job-execution failures, such as missing contexts or steps, Wi-Fi connection problems
 * and unsupported devices or countries, as enum entries with a code, a default message and a
 * localization key. Each entry builds a JobException through the exception property or two
 * builders that either override the message or add parameters. The companion object maps any other
 * exception onto the Unknown entry, logging it first, so a caller can always produce a
 * JobException from an unexpected failure.
 */
package com.beltaro.common.library.job.exception

import errors.ErrorCodes
import errors.ErrorType
import com.dravifen.CiscoLogger as CiscoLog

/**
 * Codes are offsets from ErrorCodes.size500k. Unknown sits at +100, apart from the consecutive offsets 1 to
 * 10.
 */
enum class JobError(
    val code: Int,
    val message: String,
    val jsLocalizationKey: String? = null
) {
    JobContextNotFound(
        ErrorCodes.size500k + 1,
        "Job Context Not Found",
        "jobError.jobContextNotFound"
    ),
    JobStepContextNotFound(
        ErrorCodes.size500k + 2,
        "Job Step Context Not Found",
        "jobError.jobStepContextNotFound"
    ),
    JobNotFound(
        ErrorCodes.size500k + 3,
        "Job Not Found",
        "jobError.jobNotFound"
    ),
    JobStepNotFound(
        ErrorCodes.size500k + 4,
        "Job Step Not Found",
        "jobError.jobStepNotFound"
    ),
    JobStepActionFailed(
        ErrorCodes.size500k + 5,
        "Job Step Action Failed",
        "jobError.jobStepActionFailed"
    ),
    SsidIsEmpty(
        ErrorCodes.size500k + 6,
        "SSID is empty",
        "jobError.ssidIsEmpty"
    ),
    SsidFailedToConnect(
        ErrorCodes.size500k + 7,
        "Failed to connect to WiFi network",
        "jobError.ssidFailedToConnect"
    ),
    NotSupportedDevice(
        ErrorCodes.size500k + 8,
        "Not supported device",
        "jobError.notSupportedDevice"
    ),
    NotSupportedCountry(
        ErrorCodes.size500k + 9,
        "Not supported country",
        "jobError.notSupportedCountry"
    ),
    DeviceNotFound(
        ErrorCodes.size500k + 10,
        "Could not found device",
        "jobError.deviceNotFound"
    ),
    Unknown(
        ErrorCodes.size500k + 100,
        "Unknown reason error occurred.",
        "commonError.unknown"
    );

    /**
     * Built fresh on each read from the entry's own fields, with null params.
     */
    val exception: JobException
        get() = JobException(this.type, this.code, this.name,this.message,  this.jsLocalizationKey, null)

    /**
     * The localization key is dropped along with the stock message, because null is passed for it.
     */
    fun getExceptionWithMessage(message: String) : JobException {
        return JobException(this.type, this.code, this.name, message,  null, null)
    }

    /**
     * Keeps message and key, attaching only the params map.
     */
    fun getExceptionWithParams(params: Map<String, String>): JobException {
        return JobException(this.type, this.code, this.name, this.message,  this.jsLocalizationKey, params)
    }

    val type: ErrorType
        get() = ErrorType.AppError

    companion object {
        /**
         * Logs under the companion's simple class name, which is "Companion", then copies
         * Unknown's type, code, name and key but keeps the caught message when it has one; e.g.
         * message "timeout" yields code size500k + 100, name "Unknown", message "timeout", key
         * "commonError.unknown", while a null message falls back to "Unknown reason error
         * occurred.".
         */
        fun toUnknownException(exception: Exception): JobException {
            CiscoLog.logCore.logError(Companion::class.java.simpleName, "JobException toUnknownException with message:${exception.message} $exception")
            return JobException(Unknown.type, Unknown.code, Unknown.name,
                exception.message?:Unknown.message, Unknown.jsLocalizationKey, null)
        }
    }
}
