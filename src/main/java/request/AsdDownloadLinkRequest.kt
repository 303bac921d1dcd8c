package request

import asdapi.AsdRequest
import cisco.api.ApixHost
import cisco.api.CloudHostSetting
import cisco.api.ContentType
import com.beltaro.common.utility.json.GsonUtils
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Download-link request to the firmware cloud (ASD): a JSON POST of the image and device
 * identifiers. The answer is an AsdDownloadResponse.
 */
class AsdDownloadLinkRequest private constructor() {

    class Builder(private val params: AsdDownloadLinkParams) {
        fun build(): Request {
            val body = mapOf(
                "pid" to params.pid,
                "vid" to params.vid,
                "serialNo" to params.serialNo,
                "mdfid" to params.mdfid,
                "transId" to params.transId,
                "imageGuid" to params.imageGuid
            )
            return Request.Builder()
                .url(CloudHostSetting.resolve(ApixHost.baseUrl + AsdRequest.DOWNLOAD_LINKS_PATH))
                .post(GsonUtils.defaultGson.toJson(body).toRequestBody(ContentType.MEDIA_TYPE_JSON.mediaType))
                .build()
        }
    }
}
