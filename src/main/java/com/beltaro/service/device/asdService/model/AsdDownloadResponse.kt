/*
 * Models a download response holding a session id and per-image download entries. parseFrom builds
 * one from JSON with the shared Gson instance and returns null instead of throwing on failure.
 */
package com.beltaro.service.device.asdService.model

import com.beltaro.common.utility.json.GsonUtils
import com.google.gson.reflect.TypeToken

data class AsdDownloadResponse(
    val sessionId: String,
    val downloads: List<FirmwareDownloadInfo>
)  {
    companion object {
        fun parseFrom(jsonString: String): AsdDownloadResponse? {
            return try {
                val objectType = object: TypeToken<AsdDownloadResponse>() {}.type
                val model: AsdDownloadResponse = GsonUtils.defaultGson.fromJson(jsonString, objectType)
                return model
            } catch (exception: Exception) {
                // Any exception during parsing, such as malformed JSON, ends here, so callers must
                // handle a null result.
                null
            }
        }
    }
}
