/*
 * Reads each device's DNS settings into the shared AP config or the matching switch config. Once
 * every request has answered, it saves the config to the job step, runs the DNS check on a new
 * manager and records whether a conflict was found. Each request raises the counter before the
 * call and lowers it in its callback, whether the call succeeded or failed. A switch adds a
 * second, nested domain-name request, so the counter stays raised until both replies have arrived.
 */
package com.beltaro.service.device.actionPerformer.selneFen

import app.result.Result
import app.util.CompletionCounter
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.getDefaultDomainName
import com.dravifen.CiscoLogger as AppLogger

class CheckSelneFenDnsPerformer : CheckSelneFenBasePerformer() {
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        val group = CompletionCounter()

        for (device in devices) {
            val macAddress = device.macAddress

            // The count is raised before the call is made, so a reply cannot lower it below the
            // number of requests still pending.
            group.increment()
            DeviceServices.instance.getDeviceDns(macAddress) { result ->
                when (result) {
                    is Result.Success -> {
                        val deviceDns = result.successValue

                        // All APs write into one apConfig. Each AP's first DNS server overwrites
                        // slot 0, so the last AP reply to arrive decides it. For example, [a, b]
                        // with server x becomes [x, b], and an empty list becomes [x].
                        if (device.isAccessPoint) {
                            deviceDns.getDnsServer1()?.let { dnsServer1 ->
                                apConfig?.dns?.dnsServers?.let { dnsServers ->
                                    if (dnsServers.isNotEmpty()) {
                                        apConfig?.dns?.dnsServers?.set(0, dnsServer1)
                                    } else {
                                        apConfig?.dns?.dnsServers?.add(dnsServer1)
                                    }
                                }
                            }

                            // The Umbrella check runs after the slot-0 write, so the list ends up
                            // empty whenever the device uses Umbrella.
                            if (deviceDns.isUsingUmbrella()) {
                                apConfig?.dns?.dnsServers?.clear()
                            }
                        } else {
                            // keepFirstTwoDns is called on the reply before it replaces the
                            // switch's whole dns object, which also drops any domain name set
                            // earlier.
                            deviceDns.keepFirstTwoDns()
                            getSwitchConfig(macAddress)?.dns = deviceDns
                        }
                    }

                    is Result.Failure -> AppLogger.logCore.logError(this::class.java.simpleName, "getDeviceDns with $macAddress failed with error ${result.failureError}")
                }

                // A switch counts twice, once for DNS and once for the domain name, so completion
                // waits for both. The domain name is read after the DNS servers, so it lands on
                // the switch's new DNS object whichever reply comes first.
                if (device.isSwitch) {
                    group.increment()
                    DeviceServices.instance.getDefaultDomainName(macAddress) { result ->
                        when (result) {
                            is Result.Success -> {
                                val domainName = result.successValue
                                getSwitchConfig(macAddress)?.dns?.domainName = domainName
                            }

                            is Result.Failure -> AppLogger.logCore.logError(
                                this::class.java.simpleName,
                                "getDomainName with $macAddress failed with error ${result.failureError}"
                            )
                        }

                        // This matches the increment for the domain-name request and runs on
                        // success and on failure.
                        group.decrement()
                    }
                }

                // This runs after the nested increment, so for a switch the count goes from 1 to 2
                // and back to 1, never touching zero while the domain name is still pending.
                group.decrement()
            }
        }

        // The `!!` operators throw if the job step or the value it holds is null. By this point
        // every device request has already been sent.
        val jobStep = jobStepAction.jobStep!!.get()!!

        // Runs once every pending device request has finished
        group.setOnCompleted {
            // The gathered config is saved to the job step before a new manager is created and
            // checked.
            saveConfigToJobStepContext(jobStep)
            val selneFenManager = getNewSelneFenManager()
            selneFenManager.checkDns()
            val hasConflict = selneFenManager.hasConflicts()
            AppLogger.logCore.logInfo(this::class.java.simpleName, "CheckSelneFenDnsPerformer has conflict $hasConflict")
            saveAlreadyHasConflictToJobStepContextThenSendNotification(jobStep, hasConflict)
            // The result is always a success, even when every device request failed and was only
            // logged.
            completion(Result.success("finished CheckSelneFenDnsPerformer"))
        }
    }
}
