/*
 * Helper routines for sites. They compare a site's wireless list with a device's list by SSID,
 * match OS country codes against a JSON list of supported countries, check whether a device is
 * deployed to a site, store session credentials, and reconcile RADIUS server lists. The
 * country-code map is shared companion state, so loadCountryCodeMap must run before
 * getSupportedCountryCode can translate anything. The RADIUS path runs in this order:
 * updateSiteConfigAndJobContextWithValidRadius calls applyValidRadiusToWireless, which filters the
 * given config in place; then the job context is written and saved; then saveSiteConfig copies the
 * filtered lists into the stored site config. Results are delivered through completion callbacks.
 */
package com.beltaro.service.site

import android.content.Context
import app.credential.CredentialManager
import app.credential.CredentialOption
import app.credential.CredentialType
import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.utility.extension.readAssetContent
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.features.device.model.DeviceDeployState
import com.beltaro.features.device.model.SupportedCountries
import com.beltaro.features.site.model.Site
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.getAPRadiusConfig
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger
import io.realm.RealmList
import site.SiteRepository

class SiteUtil {
    companion object {

        /**
         * Shared by every caller of the companion. It stays null until loadCountryCodeMap runs,
         * and it becomes null again if a later load cannot read or parse the asset.
         */
        private var countryCodeMap: WritableMap? = null

        /**
         * Translates a code from the supported-country list through countryCodeMap. When the map
         * is not loaded or yields null, the input is returned unchanged, so the lookup still
         * compares raw codes.
         */
        private fun mapCountryCode(countryCode: String): String {

            val mappedCode = countryCodeMap?.getString(countryCode)
            Logger.logCore.logDebug(
                this::class.java.simpleName,
                "mappedCode=${mappedCode}"
            )
            return mappedCode ?: countryCode
        }

        /**
         * Compare 2 lists of wireless configuration and return a pair of
         * the site configs that are new or changed and the device SSIDs missing from the site
         */
        fun diffWirelessConfigs(
            mgmtSsidName: String,
            siteWirelessList: List<Wireless>,
            deviceWirelessList: List<Wireless>
        ): Pair<List<Wireless>, List<String>> {

            // mapNotNull drops entries without an SSID, so such entries never count as present on
            // the device side.
            val siteSSIDList = siteWirelessList.mapNotNull {
                it.ssidName
            }

            // Example: site SSIDs [A, B], device SSIDs [B, C, mgmt]. The method returns newSSIDs
            // [A] and diffSSIDs [C]; B is in updateSSIDs only if matchWith reports a difference.
            val deviceSSIDList = deviceWirelessList.mapNotNull {
                it.ssidName
            }

            //device SSIDs that are not in the site
            val diffSSIDs = deviceSSIDList.filter { deviceSSID ->

                //ignore management ssid
                !siteSSIDList.contains(deviceSSID) && deviceSSID != mgmtSsidName
            }

            //new SSIDs
            val newSSIDs = siteWirelessList.filter {
                //ignore management ssid
                !deviceSSIDList.contains(it.ssidName) && it.ssidName != mgmtSsidName
            }

            //ssids that are changed
            val updateSSIDs = siteWirelessList.filter { siteWireless ->

                val deviceWirelessConfig = deviceWirelessList.firstOrNull {
                    //ignore management ssid
                    it.ssidName == siteWireless.ssidName && it.ssidName != mgmtSsidName
                }

                //changed if any config different
                deviceWirelessConfig?.let {
                    // An entry counts as changed only when a device entry with the same SSID
                    // exists and matchWith returns false. Site entries named like the management
                    // SSID never find a match, so they are never updates.
                    !siteWireless.matchWith(deviceWirelessConfig)
                } ?: false
            }

            //all changes
            val changedSSIDConfigs = newSSIDs
                .plus(updateSSIDs)

            // New entries come first, followed by changed ones. An entry cannot be in both,
            // because a new entry has no device counterpart. The management SSID appears in
            // neither result.
            return changedSSIDConfigs to diffSSIDs
        }

        /**
         * Runs synchronously. A null siteId means the completion is never invoked. A site that is
         * not found arrives as a success with a null value. Any exception from getSite is passed
         * on as a failure.
         */
        fun fetchSite(siteId: String?, completion: (Result<Site?, Exception>) -> Unit) {
            val siteRepository = SiteRepository()
            siteId?.let {
                try {
                    val site = siteRepository.getSite(siteId)
                    completion(Result.success(site))
                } catch (ex: Exception) {
                    completion(Result.failure(ex))
                }
            }
        }

        /**
         * Returns the supported list's own code, not the mapped one. Example: if the map sends
         * "AA" to "BB", input "BB" returns "AA". Input "AA" returns null unless some other entry
         * maps to "AA".
         */
        fun getSupportedCountryCode(
            countryCode: String,
            supportedCountryArrayJson: String
        ): String? {
            Logger.logCore.logDebug(
                this::class.java.simpleName,
                "getSupportedCountryCode countryCode=$countryCode supportedCountryArrayJson=$supportedCountryArrayJson"
            )

            val gson = GsonUtils.Factory.getDefaultGson()
            // Malformed JSON yields null instead of throwing, so the caller sees the same null as
            // when no country matches.
            val countryArray = try {
                val type = object : TypeToken<SupportedCountries>() {}.type
                gson.fromJson<SupportedCountries>(supportedCountryArrayJson, type)
            } catch (ex: Exception) {
                null
            }
            countryArray?.let {
                val supportedCountry = it.countries.firstOrNull {
                    val osCountryCode = mapCountryCode(it.code)
                    osCountryCode == countryCode
                }
                supportedCountry?.let {
                    return it.code
                }
            }
            return null
        }

        /**
         * Replaces the shared map on each call with the contents of the bundled asset. If the
         * asset is missing or cannot be parsed, the map becomes null and country codes pass
         * through untranslated.
         */
        fun loadCountryCodeMap(context: Context) {
            val countryCodeJson = context.readAssetContent("JSResources/mapJson/countryCodeMap.json")
            Logger.logCore.logDebug(
                this::class.java.simpleName,
                "countryCodeJson=${countryCodeJson}"
            )
            val jsonObject = countryCodeJson?.toJSONObject()
            val writableMap = jsonObject?.toWritableMap()
            countryCodeMap = writableMap
        }

        fun isDeviceInSite(siteId: String, macAddress: String): Boolean {
            val device = DeviceRepository().findDevice(macAddress)
            // Both conditions must hold: the device's deploy state equals the DEPLOYED raw value,
            // and its siteId matches. An unknown MAC address gives false.
            return ((device?.deployState == DeviceDeployState.DEPLOYED.rawValue) && (device?.siteId == siteId))
        }

        fun hasValidCredentials(siteId: String, userName: String, password: String): Boolean {
            val credential = CredentialManager
                .getInstance()
                .getSiteCredential(siteId, CredentialType.Session)

            // Stores the user name and password as the site's session credential; true when both
            // writes succeeded (the password is not written when the user name write fails).
            return credential.setCredential(userName, CredentialOption.UserName)
                    && credential.setCredential(password, CredentialOption.Password)

        }

        /**
         * Save with Radius
         */
        fun saveSiteConfig(
            siteId: String,
            siteConfig: SiteConfiguration,
            completion: ((Result<Boolean, Exception>) -> Unit)?
        ) {
            // Only the RADIUS lists are taken from the given config. The other fields of the
            // stored config stay as they are. Stored wireless entries without an SSID match keep
            // their current lists. If the site or its config is missing, the completion is never
            // invoked.
            val siteRepository = SiteRepository()

            //copy radius lists from the given site config into the local site config
            siteRepository.getSite(siteId)?.siteConfig?.let { localSiteConfig ->
                val wirelessConfigs = siteConfig.wirelessConfigs ?: arrayListOf()
                localSiteConfig.let { validSC ->
                    validSC.wirelessConfigs?.forEach { localWirelessConfig ->
                        wirelessConfigs.firstOrNull { it?.ssidName == localWirelessConfig?.ssidName }?.let { targetWirelessConfig ->
                            localWirelessConfig.authRadiusList = targetWirelessConfig.authRadiusList
                            // Matching is by ssidName. When the given config holds duplicate
                            // SSIDs, the first one wins.
                            localWirelessConfig.costRadiusList = targetWirelessConfig.costRadiusList
                        }
                    }
                }


                //update local site config
                siteRepository.updateSiteConfig(localSiteConfig) { result ->
                    when (result) {
                        is Result.Success -> {
                            // The completion is optional and fires only from updateSiteConfig's
                            // callback, after the write has finished.
                            completion?.invoke(Result.success(true))
                        }
                        is Result.Failure -> {
                            completion?.invoke(Result.failure(result.failureError))
                        }
                    }
                }
            }
        }


        /**
         * Order matters. The RADIUS lists are filtered first, so both the job context and the
         * stored config receive only servers the master AP has enabled. A filter failure leaves
         * both untouched and passes the error to the completion.
         */
        fun updateSiteConfigAndJobContextWithValidRadius(
            job: Job,
            siteId: String,
            siteConfig: SiteConfiguration,
            completion: ((Result<Boolean, Exception>) -> Unit)?,
        ) {


            Logger.logCore.logDebug(
                this::class.java.simpleName,
                "updateSiteConfigAndJobContextWithValidRadius Update wireless configs with radius $siteId"
            )
            applyValidRadiusToWireless(
                siteId = siteId,
                siteConfig = siteConfig,
            ) { result ->
                when (result) {

                    //if all device radius can be found, it proceed to update sitecofig
                    is Result.Success -> {
                        Logger.logCore.logDebug(
                            this::class.java.simpleName,
                            "updateSiteConfigAndJobContextWithValidRadius Update Job Context with radius $siteId ${result.successValue}"
                        )
                        //override site config in current job
                        val jobContext = job.context
                        // A ReadableMap is turned into a HashMap first, so that Gson serializes
                        // its entries. Any other value is handed to Gson as it is.
                        val siteConfigJSON =
                            when (val result = siteConfig.toJsObjectMap()) {
                                is ReadableMap -> GsonUtils.Factory.getDefaultGson().toJson(result.toHashMap())
                                else -> GsonUtils.Factory.getDefaultGson().toJson(result)
                            }
                        jobContext.add(
                            siteConfigJSON,
                            ContextKey.siteConfig
                        )
                        // The job is saved with the new context before the stored site config
                        // update starts. If that later update fails, the job still holds the
                        // filtered config.
                        job.save()


                        Logger.logCore.logDebug(
                            this::class.java.simpleName,
                            "updateSiteConfigAndJobContextWithValidRadius Update Local Site Config with radius $siteId"
                        )
                        //update local site config due to radiusList changes
                        saveSiteConfig(
                            siteId = siteId,
                            siteConfig = siteConfig,
                            completion = completion
                        )


                    }
                    is Result.Failure -> {

                        //CRITICAL ERROR - The site profile cannot be updated
                        Logger.logCore.logError(
                            this::class.java.simpleName,
                            "updateSiteConfigAndJobContextWithValidRadius $siteId with error  ${result.failureError.localizedMessage}"
                        )
                        completion?.invoke(Result.failure(result.failureError))
                    }
                }
            }

        }


        fun applyValidRadiusToWireless(
            siteId: String,
            siteConfig: SiteConfiguration,
            completion: ((Result<Boolean, Exception>) -> Unit)?,
        ) {

            // siteConfig is changed in place. The same object then feeds the job context and
            // saveSiteConfig.
            val deviceRepo = DeviceRepository()
            //get wireless list from site config
            val wirelessList = siteConfig.wirelessConfigs

            //get local master ap of the site
            val masterAP = deviceRepo.localMasterAp(siteId)

            /**
             * Ensure the same set of radius servers are used between radius config in drone and site config
             */
            masterAP?.let {

                //get radius list
                val service = DeviceServices.instance
                // Fetches the RADIUS configuration from the site's local master AP and uses it as
                // the reference list of servers.
                service.getAPRadiusConfig(it.macAddress) { fetchResult ->
                    when (fetchResult) {

                        is Result.Success -> {
                            //has sites radius list from device
                            val radiusList = fetchResult.successValue
                            //loop through wireless list to find matching radius list from sites radius list
                            radiusList.let { rl ->
                                val authRadiusIP =
                                    rl.authRadiusList.filter { it.startServerRad == 1 }
                                        .map { it.radiusServerIp }
                                // Only servers with startServerRad == 1 count as valid. Example:
                                // the device has S1 (1) and S2 (0), and a wireless entry lists S1
                                // and S2. The entry keeps only S1.
                                val costRadiusIP =
                                    rl.costRadiusList.filter { it.startServerRad == 1 }
                                        .map { it.radiusServerIp }

                                // A null wireless list filters nothing, but the call still reports
                                // success.
                                wirelessList?.forEach { wireless ->

                                    val validAuthRadius = wireless.authRadiusList
                                        .filter { r -> authRadiusIP.contains(r.radiusServerIp) }

                                    val validCostRadius = wireless.costRadiusList
                                        .filter { r -> costRadiusIP.contains(r.radiusServerIp) }

                                    // The filtered results are wrapped in new RealmList instances,
                                    // replacing the previous lists.
                                    wireless.authRadiusList = RealmList(*validAuthRadius.toTypedArray() )
                                    wireless.costRadiusList = RealmList(*validCostRadius.toTypedArray())
                                }

                                completion?.invoke(Result.success(true))
                            }
                        }
                        is Result.Failure -> {
                            //none radius list found from device
                            completion?.invoke(Result.failure(fetchResult.failureError))
                        }
                    }
                }
            } ?: run {
                // A site without a local master AP fails with DeviceNotFound, and no lists are
                // filtered.
                completion?.invoke(Result.failure(JobError.DeviceNotFound.exception))
            }
        }
    }
}
