package base

import cisco.api.AccessTokenHolder
import cisco.api.ApixHost
import cisco.api.DlHost
import cisco.api.DownloadSscHost
import com.beltaro.dal.dataService.network.SecureHttpClients
import com.beltaro.service.device.asdService.AsdRequestInterceptor
import com.beltaro.service.device.asdService.model.SsoToken
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

/**
 * Base of the firmware cloud (ASD) interactors: one token holder and one client per interactor,
 * pinned to the cloud hosts, that attaches a fresh token to every request.
 */
abstract class BaseInteractor {

    private val ssoToken = SsoToken()

    val okHttpClient: OkHttpClient by lazy {
        SecureHttpClients.createDefaultBuilder()
            .certificatePinner(getCertificatePinner())
            .addInterceptor(AsdRequestInterceptor(getTokenHolder()))
            .build()
    }

    fun getClient(): OkHttpClient = okHttpClient

    fun getCertificatePinner(): CertificatePinner {
        return CertificatePinner.Builder()
            .add(ApixHost.host, *ApixHost.pins)
            .add(DlHost.host, *DlHost.pins)
            .add(DownloadSscHost.host, *DownloadSscHost.pins)
            .build()
    }

    internal fun getTokenHolder(): AccessTokenHolder = ssoToken
}
