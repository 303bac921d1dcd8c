package com.beltaro.service.device.asdService.error

import errors.ErrorCodes
import errors.ErrorType

/**
 * Errors of the firmware download cloud (ASD). Codes are offsets from ErrorCodes.size600k, which no
 * other error enum uses.
 */
enum class AsdError(val code: Int, val message: String, val jsLocalizationKey: String? = null) {

    EmptyResponse(ErrorCodes.size600k + 1, "Firmware cloud returned no data", "asdError.emptyResponse"),
    NoFirmwareImageFounded(ErrorCodes.size600k + 2, "No firmware image found", "asdError.noFirmwareImageFounded"),
    FirmwareImageListIsEmpty(ErrorCodes.size600k + 3, "Firmware image list is empty", "asdError.firmwareImageListIsEmpty"),
    NoCloudUrl(ErrorCodes.size600k + 4, "No cloud download url", "asdError.noCloudUrl");

    /**
     * Builds a new exception on every read.
     */
    val exception: AsdException
        get() = AsdException(type, this.code, this.name, this.message, jsLocalizationKey, null)

    val type: ErrorType
        get() = ErrorType.AppError
}
