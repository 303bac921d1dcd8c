/*
 * Discovers a wireless controller and its access points behind one domain for a site, and reports
 * each of them to a DomainScanDelegate. startScan resolves the host, which may be overridden,
 * picks stored credentials and sends one asynchronous AP-data request. A success builds the
 * controller Device from the first AP entry and reports every entry. An unauthorized reply caches
 * the returned cookie and retries the cloned call at most once. Failures and final rejections fall
 * back to the site's master AP from DeviceRepository, both for telemetry and to rebuild the
 * controller. apDataCall and retryAllowed are shared by startScan, the callback and cancelScan,
 * and reset restores them and calls onScanFinished when a request ends.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider.domain

import app.credential.CredentialManager
import app.credential.CredentialOption
import app.credential.CredentialStore
import app.credential.CredentialType
import app.device.net.DomainReachability
import app.result.Result
import app.session.DeviceRepository
import storage.prefs.StorageUtils as PrefsStore
import cisco.api.HeaderName
import com.beltaro.MainApplication
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.driverservice.endpoints.ApDataHWDeviceService
import com.dravifen.CiscoLogger as LogBridge
import device.serial.ContentRules
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DomainScan(val delegate: DomainScanDelegate, val siteId: String) {

    /**
     * Member properties
     */
    private var apDataService: ApDataHWDeviceService? = null
    /**
     * The in-flight request; it is replaced by the clone during the unauthorized retry so that
     * cancelScan targets the live call.
     */
    private var apDataCall: Call<Map<String, Any>>? = null
    /**
     * Permits one cookie-refresh retry after an unauthorized reply; it is cleared before retrying
     * and restored by reset and cancelScan.
     */
    private var retryAllowed = true

    /**
     * Fixed value that both WLC builders pass to ContentRules.lastOctet when deriving the
     * controller MAC.
     */
    private val virtualRouterMac = "00:00:5E:00:01:01"

    /**
     * Ends a request: it forgets the call, re-enables the retry for the next scan, then tells the
     * delegate the scan is over. The retry branch skips it, so onScanFinished fires only after the
     * final response.
     */
    private fun reset() {
        apDataCall = null
        retryAllowed = true
        delegate.onScanFinished()
    }


    /**
     * Create an instance of wlc
     */
    private fun createWlcDevice(wlcIpAddress: String) : Device {
        val wlc = Device()
        wlc.ipAddress = wlcIpAddress
        // Placeholder name; applyFirstApData replaces it when the AP data carries cname, and
        // applyMasterApToWlc always replaces it.
        wlc.hostname  = "WLC"
        return wlc
    }

    /**
     * Update a WLC device by first ap data from the API call
     */
    internal fun applyFirstApData(wlc: Device, firstApData: Map<String, Any?>) {
        // Falls back to the default mask when cmask is absent or not a String. Each field below is
        // overwritten only when its key holds a String, so missing keys keep the Device's prior
        // values.
        val cmask = firstApData["cmask"] as? String ?: "255.255.255.0"

        (firstApData["cname"] as? String)?.let { wlc.hostname = it }

        (firstApData["pid"] as? String)?.let { wlc.pid  = it }
        (firstApData["vid"] as? String)?.let { wlc.vid = it }
        (firstApData["sn" ] as? String)?.let { wlc.serialNo = it }

        // The MAC is set only when both ContentRules calls return non-null; otherwise macAddress
        // is left unchanged.
        ContentRules.lastOctet(virtualRouterMac)?.let { octet ->
            ContentRules.macFromSubnet(cmask, octet)?.let { mac ->
                wlc.macAddress = mac
            }
        }
    }

    /**
     * Update the WLC object with device information from the master AP.
     */
    private fun applyMasterApToWlc(wlc: Device, masterAP: Device) {
        // This path has no cmask from the API, so the MAC derivation below uses a fixed mask
        // instead.
        wlc.hostname = "vendorAp-controller"
        wlc.pid  = masterAP.pid
        wlc.vid = masterAP.vid
        wlc.serialNo = masterAP.serialNo

        ContentRules.lastOctet(virtualRouterMac)?.let { octet ->
            ContentRules.macFromSubnet("255.255.255.0", octet)?.let { mac ->
                wlc.macAddress = mac
            }
        }
    }

    /**
     * Send credential and reachability telemetry for the site's master AP.
     */
    internal fun notifyMasterApMatch(match: Boolean) {
        // Only the first master AP of the site is reported, and with none no telemetry is sent.
        // Reachability is always sent as true; match changes only the credential telemetry.
        val masterAPs = DeviceRepository().getDevicesBySite(siteId).filter { it.isMasterAp }
        val masterAP = masterAPs.firstOrNull()
        masterAP?.let {
            val isVerified = match
            TelemetryManager.getInstance().sendDeviceCredentialTelemetry(siteId, it.macAddress, it.hostname, isVerified)

            TelemetryManager.getInstance().sendReachableTelemetry(siteId, it.macAddress, it.hostname, true)
        }
    }

    /**
     * Runs when the AP-data request fails with no HTTP response. It pings the master AP
     * asynchronously, always reports the ping result as reachability, and also sends the
     * web-service-disable telemetry when the AP is reachable. Without a master AP nothing is sent.
     */
    internal fun pingAndSendTelemetry() {
    //when domainScan failed
        val masterAP = DeviceRepository().getDevicesBySite(siteId).find { it.isMasterAp }
        LogBridge.logError(DomainScan::class.java.simpleName, "domain scan pingAndSendTelemetry masterAP= $masterAP")
        masterAP?.let { masterAP ->
            val masterApIP = masterAP.ipAddress
            val masterApMAC = masterAP.macAddress
            val masterApHostname = masterAP.hostname
            DomainReachability.isDomainReachableByPing(masterApIP) { reachable ->
                LogBridge.logDebug(DomainScan::class.java.simpleName, "domain ping $masterApIP result = $reachable")
                if (reachable)
                    TelemetryManager.getInstance().sendWebServiceEnableTelemetryToAccessPoints(siteId, false)
                TelemetryManager.getInstance().sendReachableTelemetry(siteId, masterApMAC, masterApHostname, reachable)
            }
        }
    }

    /**
     * Report the result and rebuild the WLC from the site's master AP in the local database.
     */
    private fun finishScan(wlcDevice: Device, isUnauthorized: Boolean) {
        // The delegate hears the authorization outcome before any device is reported; if the site
        // has no master AP, the WLC is never reported.
        delegate.onUnauthorized( isUnauthorized )

        val masterAPs = DeviceRepository().getDevicesBySite(siteId).filter { it.isMasterAp }
        if( masterAPs.isNotEmpty()) {
            val masterAP = masterAPs.first()
            val masterApSiteId = masterAP.siteId
            // Disable telemetry goes out only after an authorized non-success reply and when the
            // master AP has a site id; otherwise the state is only logged.
            if (!isUnauthorized && masterApSiteId != null) {
                LogBridge.logDebug(DomainScan::class.java.simpleName, "send service telemetry disable to mast ap")
                TelemetryManager.getInstance().sendWebServiceEnableTelemetryToAccessPoints(masterApSiteId, false)
            }else {
                LogBridge.logDebug(DomainScan::class.java.simpleName, "masterAPs size= ${masterAPs.size} isUnauthorized=$isUnauthorized")
            }
            // The WLC takes the master AP's identity, because this path received no AP data from
            // the request.
            applyMasterApToWlc(wlcDevice, masterAP.getDeepCopy())
            LogBridge.logDebug(DomainScan::class.java.simpleName, "generate last wlc and masterAP from local database")
            delegate.onDeviceFound(wlcDevice)
        }
    }




    /**
     * Prefers the master AP's device credential, then the site's Session credential, and returns
     * null when neither exists; startScan treats null the same as a missing username or password.
     */
    fun getCredentials(siteId: String): CredentialStore? {
        val masterApCredentials = CredentialManager.getInstance().getMasterApDeviceCredential(siteId)
        if (masterApCredentials.exists()) {
            return masterApCredentials
        }
        val siteCredentials = CredentialManager.getInstance().getSiteCredential(siteId, CredentialType.Session)
        if (siteCredentials.exists()) {
            return siteCredentials
        }
        return null
    }

    fun startScan(withDomain: String) {
        LogBridge.logDebug(DomainScan::class.java.simpleName, "start domain scan with domain: $withDomain")
        // The settings HOSTS_SETTINGS may point the domain elsewhere: "host" or "host:port".
        val target = PrefsStore(MainApplication.appContext, HOSTS_SETTINGS).get(withDomain, withDomain) as String
        // Only the host part is resolved; any ":port" suffix is set aside and reattached to the
        // resolved address.
        DomainReachability.checkDomain(target.substringBefore(':')) { result ->
            when (result) {
                is Result.Success -> {
                    val ipAddress = result.successValue + target.removePrefix(target.substringBefore(':'))
                    LogBridge.logDebug(DomainScan::class.java.simpleName, "resolve ip address succeed with ip address: $ipAddress")
                    val wlcDevice = createWlcDevice(ipAddress)
                    val siteCredential = getCredentials(siteId)
                    val userName = siteCredential?.getCredential(CredentialOption.UserName)
                    val password = siteCredential?.getCredential(CredentialOption.Password)
                    // Missing credentials end the scan through onScanFinished directly; no request
                    // exists yet, so reset has nothing to clear.
                    if (userName == null || password == null) {
                        LogBridge.logError(DomainScan::class.java.simpleName, "domain scan end with site credential not exist")
                        delegate.onScanFinished()
                        return@checkDomain
                    }
                    val retrofit = DomainScanServiceGenerator(ipAddress, siteCredential).createService(ApDataHWDeviceService::class.java)
                    apDataService = retrofit
                    // The call is kept in apDataCall so that cancelScan can stop it and the retry
                    // can replace it.
                    apDataCall = retrofit?.getApData()
                    apDataCall?.enqueue( object : Callback<Map<String, Any>> {
                        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                            LogBridge.logError(this::class.java.simpleName, "domain scan failed with error ${t.localizedMessage}")
                            // A transport failure falls back to pinging the master AP before
                            // ending the scan.
                            pingAndSendTelemetry()
                            reset()
                        }
                        override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                            val isUnauthorized :Boolean
                            if (response.isSuccessful) {
                                // The device list is read from the body's data key; a missing or
                                // differently shaped value skips reporting, but the scan still
                                // ends through reset.
                                val list = response.body()?.get("data") as? List<Map<String, Any?>>
                                list?.let { list ->
                                    if (wlcDevice.macAddress.isEmpty() && list.isNotEmpty()) {
                                        // Only the first entry builds the WLC, and only while the
                                        // WLC has no MAC yet. Its derived MAC is persisted under
                                        // siteId plus "_wlcMacAddress", so site "s1" stores
                                        // "s1_wlcMacAddress".
                                        applyFirstApData(wlcDevice, list[0])
                                        val prefsStore = PrefsStore(MainApplication.appContext)
                                        prefsStore.put(siteId + "_wlcMacAddress", wlcDevice.macAddress)
                                        LogBridge.logDebug(this::class.java.simpleName, "domain scan did find wlc: ${wlcDevice.ipAddress}")
                                        delegate.onDeviceFound(wlcDevice)
                                    }
                                    // A successful list counts as a credential match even when it
                                    // is empty; every entry, the first included, is then reported
                                    // as its own device.
                                    notifyMasterApMatch(true)
                                    for (info in list) {
                                        val device = Device.Builder().buildFromDeviceHWApiApDic(info as Map<String, Any>).build()
                                        LogBridge.logDebug(this::class.java.simpleName, "domain scan did find device: ${device.macAddress} ${device.ipAddress}")
                                        delegate.onDeviceFound(device)
                                    }
                                }
                            } else {
                                val code = response.code()
                                // An unauthorized reply gets one retry: the Set-Cookie value is
                                // saved as the site's SessionId, and the same request is cloned
                                // and re-sent with this callback.
                                if( code == NetworkError.NetworkUnauthorized.code ) {
                                    if( retryAllowed ) {
                                        val sessionId = response.headers().get(HeaderName.SET_COOKIE.value)
                                        sessionId?.let {
                                            CredentialManager.getInstance()
                                                .getSiteCredential(siteId, CredentialType.Session)
                                                .setCredential(it, CredentialOption.SessionId)
                                        }
                                        LogBridge.logDebug(this::class.java.simpleName, "domain scan cache cookie sessionId with response: $response")

                                        retryAllowed = false

                                        // A Retrofit Call can be executed only once, so the clone
                                        // is needed; apDataCall is updated so that cancelScan
                                        // reaches the retry.
                                        val cloneCall = call.clone()
                                        apDataCall = cloneCall
                                        cloneCall.enqueue(this)
                                        // Returning here skips reset, so onScanFinished waits for
                                        // the retry's response, and retryAllowed stays false,
                                        // which makes a second unauthorized reply final.
                                        return
                                    }
                                    else {
                                        // On a second rejection the cached session id is dropped
                                        // so later scans start without it, and the scan ends as
                                        // unauthorized.
                                        val siteCredential =
                                            CredentialManager.getInstance().getSiteCredential(siteId, CredentialType.Session)
                                        siteCredential.removeOption(CredentialOption.SessionId)
                                        isUnauthorized = true
                                        notifyMasterApMatch(false)
                                        finishScan(wlcDevice, isUnauthorized)
                                    }
                                }
                                else{
                                    // Any other HTTP error ends the scan as authorized but without
                                    // AP data, so the WLC is rebuilt from the master AP.
                                    isUnauthorized = false
                                    finishScan(wlcDevice, isUnauthorized)
                                }
                            }
                            LogBridge.logDebug(this::class.java.simpleName, "domain scan finished")
                            // Every final response, whatever its branch, ends the scan here.
                            reset()
                        }
                    })
                }
                is Result.Failure -> {
                    LogBridge.logError(DomainScan::class.java.simpleName, "resolve ip address failed with error: ${result.failureError}")
                    // A failed name resolution ends the scan without sending telemetry.
                    reset()
                }
            }
        }
    }


    /**
     * Stops the in-flight request and re-enables the retry; it does not call onScanFinished
     * itself.
     */
    fun cancelScan() {
        apDataCall?.cancel()
        apDataCall = null
        retryAllowed = true
    }

    companion object {
        /**
         * Preferences file holding per-domain host overrides, keyed by the scanned domain, which
         * is also the default value.
         */
        const val HOSTS_SETTINGS = "discovery_hosts"
    }

}
