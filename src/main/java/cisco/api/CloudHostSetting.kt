package cisco.api

import android.content.Context
import com.beltaro.MainApplication
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The one setting that points the cloud hosts at another place, such as a stand-in on this machine:
 * the preference HOST_KEY in SETTINGS_NAME, "host:port". When it is set, a cloud URL the app builds
 * (IdHost's token URL, ApixHost's API) keeps its scheme and path and goes to that host and port;
 * download URLs (DlHost, DownloadSscHost) come in the cloud's answers.
 */
object CloudHostSetting {
    const val SETTINGS_NAME = "asd_settings"
    const val HOST_KEY = "asd_cloud_host"

    fun resolve(url: String): String {
        val target = MainApplication.appContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
            .getString(HOST_KEY, null)?.takeIf { it.isNotEmpty() } ?: return url
        val parsed = url.toHttpUrl()
        return parsed.newBuilder()
            .host(target.substringBefore(':'))
            .port(target.substringAfter(':', "").toIntOrNull() ?: parsed.port)
            .build().toString()
    }
}
