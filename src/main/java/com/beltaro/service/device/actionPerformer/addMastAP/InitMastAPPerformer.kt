/*
 * Sends the day-0 setup form to an access point over HTTPS as one job step action, and reports the
 * result through the completion callback. doActionAfterPreparation builds a URL-encoded form from
 * the site's stored credentials, timezone, managed SSID and country code. It keeps the form in
 * requestBody and posts it to the device at ipAddress. On success, or when a failure is followed
 * by the phone leaving the setup SSID, the site credentials are copied to the master-AP credential
 * before finishCurrentAction runs. On a failure while still on the setup SSID, the same body is
 * posted again while retryCount is below maxRetryCount; after that, the failure goes to the
 * completion.
 */
package com.beltaro.service.device.actionPerformer.addMastAP

import android.os.Handler
import android.os.Looper
import app.credential.CredentialManager
import app.credential.CredentialOption
import app.network.HttpRequester
import app.result.Result
import app.wifi2.WifiConnector
import cisco.api.HttpMethod
import cisco.api.UrlScheme
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.site.SiteUtil
import com.dravifen.CiscoLogger as AppLogger
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okhttp3.FormBody
import okhttp3.RequestBody
import site.SiteRepository

class InitMastAPPerformer : AddMastAPBasePerformer() {

    /**
     * The form uses the platform default charset. If any site data is missing, the action fails
     * with JobContextNotFound and no request is sent.
     */
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        val map = generateInitAPMap()
        if (map != null) {
            val bodyBuilder = FormBody.Builder(Charset.defaultCharset())
            map.forEach { (key, value) ->
                bodyBuilder.add(key, value)
            }
            // Kept in a field rather than passed along, so a retry from errorHandler posts the
            // same body, including the date and time captured for the first attempt.
            requestBody = bodyBuilder.build()
            startInitMastAPRequest(completion)
        } else {
            completion(Result.factory.failure(JobError.JobContextNotFound.exception))
        }
    }

    /**
     * Counts the retries already made; errorHandler compares it with maxRetryCount before posting
     * again.
     */
    var retryCount: Int = 0
    private val maxRetryCount: Int = 1
    var requestBody: RequestBody? = null

    /**
     * postDelayed reads this value as milliseconds, so errorHandler runs 100 seconds after a
     * failed request.
     */
    val delayMillionSeconds: Long = 100000


    /**
     * Returns null, after logging a warning, when siteId is null or empty, when the site is not
     * found, or when any of the seven required values is null. Otherwise it returns the form
     * fields produced by InitAPData.
     */
    private fun generateInitAPMap(): Map<String, String>? {
        if (this.siteId.isNullOrEmpty()) {
            AppLogger.logCore.logWarning(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer site id is null")
            return null
        }
        val siteRepoHandler = SiteRepository()
        val site = siteRepoHandler.getSite(siteId!!)
        // The return inside apply leaves generateInitAPMap itself, so the lines after this block
        // run only when the site is null.
        site?.apply {
            // checking credential and all wifi setting
            val credential = CredentialManager.getInstance().getSiteCredential(site.siteId)
            val userName = credential[CredentialOption.UserName]
            val password = credential[CredentialOption.Password]
            val timezoneId = site.siteConfig?.timezone?.timezoneId
            val logger = AppLogger.logCore
            val ssidSSID = site.getManageSiteSSID()?.ssidName
            val ssidCipher = site.getManageSiteSSID()?.ssidCipher
            val ssidSecurity = site.getManageSiteSSID()?.securityType
            // SiteUtil picks the country code from the site's own code and its supported-country
            // JSON; a null result makes the whole map null below.
            val countryCode = SiteUtil.getSupportedCountryCode(site.countryCode, site.supportedCountryArrayJson)
            // need check each item not null
            logger.logVerbose(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer countryCode=$countryCode userName=$userName securityType=$ssidSecurity timezoneId=$timezoneId")
            if (userName == null || password == null || timezoneId == null || ssidSSID == null || ssidCipher == null || countryCode == null || ssidSecurity == null
            ) {
                logger.logWarning(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer isCredentialNull ${password.isNullOrEmpty()} ${ssidSSID} ${ssidCipher.isNullOrEmpty()}")
                return null
            }

            // The date and time come from the phone's local clock when the map is built, so the
            // time field reads, for example, 14:05:09.
            val localDateTime = LocalDateTime.now()
            // date as MM/dd/yyyy, time as HH:mm:ss
            val localDateStr = localDateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
            val localTimeStr = localDateTime.format(DateTimeFormatter.ofPattern("HH:mm:ss"))

            val body = InitAPData.Builder()
                    .username(userName)
                    .password(password)
                    .day0ConfigTimezone(timezoneId)
                    .day0Date(localDateStr)
                    .day0Time(localTimeStr)
                    .day0CorpNetworkName(ssidSSID)
                    .day0CorpPassPhrase(ssidCipher)
                    .day0CorpSecurity(ssidSecurity)
                    .country(countryCode)
                    .build()
            return body.toMap()
        }
        AppLogger.logCore.logWarning(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer site is null")

        return null
    }

    private fun startInitMastAPRequest(completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logInfo(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer startInitMastAPRequest")
        // The URL is the HTTPS scheme value, then ipAddress, then the day-0 page path;
        // isOneOfNeededInfoEmpty counts a null ipAddress as missing info.
        HttpRequester().simpleNetworkRequest(
            UrlScheme.HTTPS.value + ipAddress + "/screens/day0-config.html", null,
            HttpMethod.POST, requestBody,
        ) { result ->
            when (result) {
                is Result.Success -> {
                    AppLogger.logCore.logInfo(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer startInitMastAPRequest success")
                    // A successful response stores the master-AP credential and finishes the
                    // action at once, with no delay.
                    finishCurrentActionAndUpdateCredentials(completion)
                }
                is Result.Failure -> result.failureError
            }

            when (result) {
                is Result.Success -> result.successValue
                is Result.Failure -> {
                    val error = result.failureError
                    AppLogger.logCore.logInfo(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer startInitMastAPRequest api return error")
                    // The failure is handed to errorHandler on the main thread, only after
                    // delayMillionSeconds has passed.
                    Handler(Looper.getMainLooper()).postDelayed({
                        errorHandler(error, completion)
                    }, delayMillionSeconds)
                }
            }
        }
    }

    fun errorHandler(exception: Exception, completion: (Result<String, Exception>) -> Unit) {
        // If the current SSID no longer matches setupSSIDName, the failed request is
        // treated as a successful init and the action finishes normally.
        if (WifiConnector.getCurrentSsid() == setupSSIDName) {
            // With maxRetryCount of 1, the first failure sees retryCount 0, raises it to 1 and
            // posts again. The next failure sees 1, which is not below 1, so the completion fails
            // with that exception.
            if (retryCount < maxRetryCount) {
                retryCount++
                AppLogger.logCore.logWarning(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer init ap error $exception retry one time")
                // just retry once
                startInitMastAPRequest(completion)
            } else {
                completion(Result.factory.failure(exception))
                AppLogger.logCore.logWarning(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer init ap error $exception")
            }
        } else {
            AppLogger.logCore.logInfo(InitMastAPPerformer::class.java.simpleName, "InitMastAPPerformer ssid changed regard device init success")
            finishCurrentActionAndUpdateCredentials(completion)
        }
    }

    /**
     * Answers the base class's check with true for this action.
     */
    override fun isNeedCheckManagerSSID(): Boolean {
        return true
    }

    /**
     * The credential is written before finishCurrentAction is called. A null siteId skips the
     * write but still finishes the action.
     */
    private fun finishCurrentActionAndUpdateCredentials(completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logInfo(InitMastAPPerformer::class.java.simpleName, "updateMasterAPWithSiteCredentials ${siteId}")
        siteId?.let { updateMasterAPWithSiteCredentials(it) }
        finishCurrentAction(completion)
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        // Also reports missing info when ipAddress is null, since the request URL is built from
        // it.
        return super.isOneOfNeededInfoEmpty() || ipAddress == null
    }

    fun updateMasterAPWithSiteCredentials(siteId: String) {
        val credentialODM = CredentialManager.getInstance().getMasterApDeviceCredential(siteId)
        // An existing master-AP credential is left as it is. One is written only when absent and both
        // user name and password are present.
        if (credentialODM.exists()) {
            AppLogger.logCore.logInfo(InitMastAPPerformer::class.java.simpleName, "updateMasterAPWithSiteCredentials $siteId exists")
            return
        } else {
            val credential = CredentialManager.getInstance().getSiteCredential(siteId)
            val userName = credential[CredentialOption.UserName]
            val password = credential[CredentialOption.Password]
            // When either value is null, nothing is written, and the method still reaches the
            // final log line.
            if (userName != null && password != null) {
                credentialODM.set(userName, CredentialOption.UserName)
                credentialODM.set(password, CredentialOption.Password)
            }
        }
        AppLogger.logCore.logInfo(InitMastAPPerformer::class.java.simpleName, "updateMasterAPWithSiteCredentials $siteId success")
    }
}
