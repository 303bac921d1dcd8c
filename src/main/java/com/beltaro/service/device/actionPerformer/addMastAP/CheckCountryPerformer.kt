/*
 * Checks, as one job step, whether the access point at ipAddress supports the current site's
 * country, and if it does, stores the device's supported-country JSON on that site.
 * doActionAfterPreparation fetches the list over HTTPS. isCountrySupported parses it and compares
 * it with the site's countryCode from SiteRepository. saveSupportCountryList then writes the raw
 * JSON into the site record and hands completion to finishCurrentAction. Network errors, an
 * unsupported country, a missing siteId and a failed database update are all reported as a failure
 * Result through the same completion callback.
 */
package com.beltaro.service.device.actionPerformer.addMastAP

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.SupportedCountries
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger
import app.network.HttpRequester
import app.result.Result
import cisco.api.UrlScheme
import site.SiteRepository

/**
 * A class for checking whether the device country is supported
 * saveSupportCountryList() to local db
 */

class CheckCountryPerformer :
    AddMastAPBasePerformer() {

    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val ipAddress = ipAddress
        val urlString = UrlScheme.HTTPS.value + ipAddress + "/data/supported_country_code.html"
        val httpRequester = HttpRequester()
        httpRequester.simpleNetworkRequest(urlString) { result ->
            when (result) {
                is Result.Success -> {
                    // Only a positive match leads to saving. Unparsable JSON or a null siteId also
                    // make isCountrySupported return false, so those cases surface here as
                    // NotSupportedCountry rather than as a separate error.
                    isCountrySupported(result.successValue).let {
                        if (it) {
                            saveSupportCountryList(result.successValue, completion)
                        } else {
                            Logger.logCore.logWarning(
                                CheckCountryPerformer::class.java.simpleName,
                                "CheckCountryPerformer no CountrySupported"
                            )

                            completion(
                                Result.factory.failure(
                                    JobError.NotSupportedCountry.exception
                                )
                            )
                            // The labelled return only leaves the request callback; completion has
                            // already been called once on this path.
                            return@simpleNetworkRequest
                        }
                    }
                }
                is Result.Failure -> {
                    result.failureError.let {
                        Logger.logCore.logWarning(
                            CheckCountryPerformer::class.java.simpleName,
                            "CheckCountryPerformer get supported country code list error $it"
                        )
                        completion(
                            Result.factory.failure(
                                it
                            )
                        )
                        return@simpleNetworkRequest
                    }
                }
            }
        }
    }

    /**
     * Returns true when at least one parsed entry's code equals the countryCode of the site stored
     * under siteId. Example: entries with codes US and DE and a site code DE give true. A site
     * code FR, unparsable JSON or a null siteId give false.
     */
    fun isCountrySupported(supportedCountryArrayJson: String): Boolean {

        var supportedCountries: SupportedCountries? = null

        val gson = GsonUtils.Factory.getDefaultGson()
        try {
            val listType = object : TypeToken<SupportedCountries>() {}.type
            supportedCountries = gson.fromJson(supportedCountryArrayJson, listType)
        } catch (e: Exception) {
            // unparsable json leaves supportedCountries null
        }

        val siteId = this.siteId ?: return false
        val currentSiteCountryCode = SiteRepository().getSite(siteId)?.countryCode

        // The return inside let leaves isCountrySupported itself, so the final return false is
        // reached only when parsing produced no SupportedCountries.
        supportedCountries?.let { supportedCountries ->
            supportedCountries.countries.filter { supportedCountryCode ->
                supportedCountryCode.code == currentSiteCountryCode
            }.let { countryList ->
                return countryList.isNotEmpty()
            }
        }
        return false
    }

    override fun isNeedCheckManagerSSID(): Boolean {
        return true
    }

    /**
     * Adds ipAddress to the base performer's required inputs, because the request URL is built
     * from it.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return super.isOneOfNeededInfoEmpty() || ipAddress == null
    }

    /**
     * Save the supported country code string to local db via siteRepository
     */
    fun saveSupportCountryList(
        supportedCountryArrayJson: String,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // This check guards the !! below. A null or empty siteId skips the update and fails with
        // JobContextNotFound.
        if (!this.siteId.isNullOrEmpty()) {
            SiteRepository().updateSite(
                siteID = this.siteId!!,
                update = { existSite, _ ->
                    existSite.supportedCountryArrayJson = supportedCountryArrayJson
                },
                completion = { result ->
                    when (result) {
                        is Result.Success -> {
                            result.successValue.let {
                                // On success, completion goes to finishCurrentAction; this method
                                // does not call it directly here.
                                finishCurrentAction(completion)
                                Logger.logCore.logInfo(
                                    CheckCountryPerformer::class.java.simpleName,
                                    "CheckCountryPerformer supportCountryList saveToLocalDatabasePerformer successfully "
                                )
                            }
                        }
                        is Result.Failure -> {
                            result.failureError.let {
                                Logger.logCore.logWarning(
                                    CheckCountryPerformer::class.java.simpleName,
                                    "CheckCountryPerformer saveToLocalDatabasePerformer save failed with error $it"
                                )
                                completion(
                                    Result.factory.failure(
                                        it
                                    )
                                )
                                return@updateSite
                            }
                        }
                    }
                }
            )
            // Returning here stops the JobContextNotFound failure below from also firing once an
            // update has started; the update reports only through its own callback.
            return
        }
        completion(Result.factory.failure(JobError.JobContextNotFound.exception))
    }
}
