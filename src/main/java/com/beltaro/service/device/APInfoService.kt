/*
 * Exposes to React Native two lookups against an access point. checkCountry downloads the access
 * point's supported-country list, stores it on the site, then resolves whether the site's country
 * code appears in it, rejecting only when the download fails. getDay0APDeviceInfo resolves a host
 * name to an address by ping, fetches the access point's setup page and resolves a map holding
 * that address and the page title as host name. Failures in that second flow resolve an empty map
 * instead of rejecting, so the caller must check for missing keys.
 */
package com.beltaro.service.device

import app.device.net.DomainReachability
import app.network.HttpRequester
import app.result.Result
import cisco.api.UrlScheme
import site.SiteRepository
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.service.site.SiteUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dravifen.CiscoLogger as Logger

class APInfoService(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "APInfoService"
    }

    /**
     * Throws a NullPointerException if no site has this id; the answer depends only on the site's
     * country code and the JSON passed in, not on what was saved.
     */
    fun isCountrySupported(siteId: String, supportedCountryArrayJson: String): Boolean {
        val site = SiteRepository().getSite(siteId)!!
        val countryCodeInfo = SiteUtil.getSupportedCountryCode(site.countryCode, supportedCountryArrayJson)
        return countryCodeInfo != null
    }

    /**
     * The write to the site runs asynchronously and its outcome is only logged, so a failed save
     * does not change what checkCountry resolves.
     */
    fun saveSupportCountryList(siteId: String, supportedCountryArrayJson: String) {
        Logger.logCore.logInfo(APInfoService::class.java.simpleName, "supportedCountryArrayJson=$supportedCountryArrayJson")
        SiteRepository().updateSite(siteId, { site, realm ->
            site.supportedCountryArrayJson = supportedCountryArrayJson
        }, { result ->
            when(result) {
                is Result.Success -> {
                    val _successValue = result.successValue
                    Logger.logCore.logVerbose(APInfoService::class.java.simpleName, "CheckCountryPerformer supportCountryList saveToLocalDatabasePerformer successfully ")
                }
                is Result.Failure -> {
                    Logger.logCore.logWarning(APInfoService::class.java.simpleName, "CheckCountryPerformer saveToLocalDatabasePerformer save failed with error ${result.failureError}")
                }
            }

        })

    }

    @ReactMethod
    fun checkCountry(ipAddress: String, siteId: String, promise: Promise) {
        // The list is read from a fixed path on the access point, appended directly to the given
        // address with no port.
        val supportCountryCodeUrl = UrlScheme.HTTPS.value + ipAddress + "/data/supported_country_code.html"
        HttpRequester().simpleNetworkRequest(supportCountryCodeUrl) {
            when (it) {
                is Result.Success -> {
                    val supportCountryList = it.successValue
                    saveSupportCountryList(siteId, supportCountryList)
                    // Runs right after the save is started without waiting for it, which works
                    // because the list is passed in rather than read back from the site.
                    if(isCountrySupported(siteId, supportCountryList)) {
                        promise.resolve(true)
                    } else {
                        Logger.logCore.logWarning(APInfoService::class.java.simpleName, "CheckCountryPerformer no CountrySupported")
                        promise.resolve(false)
                    }
                }
                is Result.Failure -> {
                    Logger.logCore.logWarning(APInfoService::class.java.simpleName, "CheckCountryPerformer get supported country code list error ${it.failureError}")
                    // Only a download failure rejects; an unsupported country resolves false.
                    promise.reject(it.failureError)
                }
            }
        }
    }
    fun getDeviceHostNameFromContent(content: String): String {
        // The lazy match takes the first title element on a single line, since the dot does not
        // cross line breaks; for "<title>Lobby Access Point</title>" the tags and the words Access
        // Point are removed, giving "Lobby". Content with no title gives an empty string.
        val resultDeviceName = "<title>.*?</title>".toRegex().find(content)?.value ?: ""
        return if ("" != resultDeviceName) {
            resultDeviceName.replace("<title>", "")
                .replace("</title>", "")
                .replace("Access Point", "")
                .trim()
        } else {
            ""
        }
    }
    @ReactMethod
    fun getDay0APDeviceInfo(domainName: String, promise: Promise) {
        Logger.logCore.logInfo(APInfoService::class.java.simpleName, "getDay0APDeviceName domainName=$domainName")
        // The name may carry the port of the access point's web pages ("name:port"); the resolved
        // address is used with that port.
        val port = domainName.substringAfter(':', "").let { if (it.isEmpty()) "" else ":$it" }
        DomainReachability.pingHost(domainName.substringBefore(':')) {
            when (it) {
                is Result.Success -> {
                    val ipAddress = it.successValue
                    Logger.logCore.logInfo(APInfoService::class.java.simpleName, "getDay0APDeviceName parse domainName ipAddress=$ipAddress")
                    // The page is requested from the pinged address rather than the name, keeping
                    // the port suffix taken from the input.
                    val getApDeviceNameUrl = UrlScheme.HTTPS.value + ipAddress + port + "/screens/day0-config.html"

                    HttpRequester().simpleNetworkRequest(getApDeviceNameUrl) {
                        when (it) {
                            is Result.Success -> {
                                val htmlText = it.successValue
                                val ret = Arguments.createMap()
                                ret.putString("ipAddress", ipAddress)
                                ret.putString("hostname", getDeviceHostNameFromContent(htmlText))
                                // Both keys are set only on this path; hostname is empty when the
                                // page has no title.
                                promise.resolveValid(ret)
                            }
                            is Result.Failure -> {
                                it.failureError
                            }
                        }
                        // A second pass over the same result handles failure by logging and
                        // resolving an empty map, so a page that cannot be fetched never rejects
                        // the promise.
                        when (it) {
                            is Result.Success -> {
                                val it = it
                            }
                            is Result.Failure -> {
                                Logger.logCore.logWarning(APInfoService::class.java.simpleName, "getDay0APDeviceName fail error=${it.failureError}")
                                val ret = Arguments.createMap()
                                promise.resolve(ret)
                            }
                        }
                    }
                }
                is Result.Failure -> {
                    it.failureError
                }
            }
            // Same pattern for the ping: an unresolvable name logs a warning and resolves an empty
            // map with no address.
            when (it) {
                is Result.Success -> {
                    val it = it
                }
                is Result.Failure -> {
                    Logger.logCore.logWarning(APInfoService::class.java.simpleName, "getDay0APDeviceName resolveIpAddressByPing fail error=${it.failureError}")
                    val ret = Arguments.createMap()
                    promise.resolve(ret)
                }
            }
        }
    }
}
