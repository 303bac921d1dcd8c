package asdapi

import android.content.Context
import cisco.api.ApixHost
import cisco.api.CloudHostSetting
import cisco.api.ContentType
import cisco.api.HeaderName
import cisco.api.IdHost
import com.beltaro.MainApplication
import com.beltaro.common.utility.json.GsonUtils
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The requests sent to the firmware download cloud (ASD) and its token endpoint.
 */
object AsdRequest {

    /**
     * Metadata query: a JSON POST of the device identifiers to the ASD API host. The answer is an
     * AsdInfoResponse.
     */
    class AsdInfoRequest(private val params: ConflictType) {
        fun build(): Request {
            val body = mapOf(
                "pid" to params.pid,
                "vid" to params.vid,
                "serialNo" to params.serialNo,
                "mdfid" to params.mdfid,
                "swtid" to params.swtid
            )
            return Request.Builder()
                .url(CloudHostSetting.resolve(ApixHost.baseUrl + METADATA_PATH))
                .post(GsonUtils.defaultGson.toJson(body).toRequestBody(ContentType.MEDIA_TYPE_JSON.mediaType))
                .build()
        }
    }

    /**
     * OAuth 2 client-credentials token request to IdHost. The client id and secret are not part
     * of the app; they are read from the app settings under CLIENT_ID_KEY and CLIENT_SECRET_KEY.
     */
    object TokenOauth2 {
        const val SETTINGS_NAME = "asd_settings"
        const val CLIENT_ID_KEY = "asd_client_id"
        const val CLIENT_SECRET_KEY = "asd_client_secret"

        fun tokenUrl(): String = CloudHostSetting.resolve(IdHost.tokenUrl)

        fun tokenRequest(): Request {
            val prefs = MainApplication.appContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
            val body = FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", prefs.getString(CLIENT_ID_KEY, "") ?: "")
                .add("client_secret", prefs.getString(CLIENT_SECRET_KEY, "") ?: "")
                .build()
            return Request.Builder()
                .url(tokenUrl())
                .header(HeaderName.ACCEPT.value, "application/json")
                .post(body)
                .build()
        }
    }

    const val METADATA_PATH = "/software/v1/metadata"
    const val DOWNLOAD_LINKS_PATH = "/software/v1/download-links"
}
