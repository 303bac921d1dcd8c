/*
 * Resolves a DNS conflict by applying one DNS setting either to a device or to the locally stored
 * site configuration. loadInputFromJobContext reads the DNS from the job context in addition to
 * the base class inputs, and isOneOfNeededInfoEmpty adds it to the required checks.
 * doActionAfterPreparation picks the target. Both paths end in resolveSuccess or resolveFail, and
 * each of those calls the completion callback once.
 */
package com.beltaro.service.device.actionPerformer.selneFen.resolveConflicts

import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.setDnsDomainName
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as AppLogger
import org.json.JSONException
import org.json.JSONObject
import app.result.Result

internal class DnsConflictResolvePerformer : SelneFenResolveBasePerformer() {
    /**
     * Stays null until a DNS is parsed from the job context; a value set before loading is kept,
     * because loading only fills it when it is null.
     */
    var dns: DNS? = null

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(
        context: JobStepAction
    ) {
        // Without a job context the method returns before the base class loads its own inputs, so
        // every input stays as it was.
        val jobContext = getJobContextFrom(context) ?: return
        super.loadInputFromJobContext(context)
        if (dns == null) {
            jobContext.getRaw(ContextKey.dns)?.let {
                // JSONObject throws JSONException on malformed text, and that exception leaves
                // this method as declared.
                dns = DNS.Builder().fromJsonObject(JSONObject(it)).build()
            }
        }

    }

    /**
     * A null dns counts as missing input; the dns!! calls below throw if it is still null when
     * they run.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean =
        super.isOneOfNeededInfoEmpty() || dns == null

    override fun doActionAfterPreparation(
        stepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // With a device, DNS goes to that device; otherwise it is stored in the local site config,
        // and siteId must then be non-null.
        if (device != null) {
            setDeviceDns(device!!, dns!!, stepAction, completion)
        } else {
            setSiteDns(dns!!, stepAction, completion)
        }
    }


    private fun setDeviceDns(
        device: Device,
        dns: DNS,
        stepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        AppLogger.logCore.logInfo(this::class.java.simpleName, "DnsConflictResolvePerformer set device dns device macAddress=${device.macAddress}")
        // The steps run in sequence through nested callbacks: the domain name is set only after
        // the DNS write succeeds, and a failure at either step goes straight to resolveFail with
        // no further writes.
        DeviceServices.instance.setDeviceDns(device, dns) {
            when (it) {
                is Result.Success -> {
                    it.successValue
                    // should set domain name for switch
                    if (device.isSwitch) {
                        AppLogger.logCore.logInfo(this::class.java.simpleName, "DnsConflictResolvePerformer need set dns domain name ${dns.domainName} for switch...")
                        DeviceServices.instance.setDnsDomainName(device, dns) {
                            when (it) {
                                is Result.Success -> {
                                    it.successValue
                                    resolveSuccess(stepAction, completion)
                                }
                                is Result.Failure -> {
                                    resolveFail(it.failureError, completion)
                                }
                            }
                        }
                    } else {
                        resolveSuccess(stepAction, completion)
                    }
                }
                is Result.Failure -> {
                    resolveFail(it.failureError, completion)
                }
            }
        }
    }

    private fun setSiteDns(
        dns: DNS,
        stepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        AppLogger.logCore.logInfo(this::class.java.simpleName, "setSiteDns dns=${dns.getRnParams()}")
        // siteId!! throws if siteId is null. copyToRealm stores the DNS as a managed object of the
        // realm passed to the update. If the site has no siteConfig, the assignment is skipped and
        // the outcome still follows what updateSite reports.
        localSiteDataService.updateSite(siteId!!, update = {
                site, realm ->
            site.siteConfig?.dns = realm.copyToRealm(dns)
        }, completion = {
            when (it) {
                is Result.Success -> {
                    it.successValue
                    resolveSuccess(stepAction, completion)
                }
                is Result.Failure -> {
                    resolveFail(it.failureError, completion)
                }
            }
        })
    }

    private fun resolveSuccess(
        it: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        AppLogger.logCore.logInfo(this::class.java.simpleName, "DnsConflictResolvePerformer set domainName success")
        // The step is marked completed before the caller is told of success.
        it.reportAllCompleted()
        completion(Result.factory.success("DnsConflictResolvePerformer success"))
    }

    private fun resolveFail(
        error: Exception,
        completion: (Result<String, Exception>) -> Unit
    ) {
        AppLogger.logCore.logError(this::class.java.simpleName, "DnsConflictResolvePerformer set dns failed with error $error")
        // The exception is passed on unchanged, without wrapping.
        completion(Result.factory.failure(error))
    }
}
