/*
 * Fetches the VLAN list of every device that is not an access point and copies it into that
 * device's switch config. For isEastman devices, it also replaces a VLAN 1 name of "default" with
 * the site's name for VLAN 1. After all fetches answer, it saves the configs to the job step
 * context and checks each VLAN ID the manager collects for conflicts. A CompletionCounter,
 * incremented per request and decremented in each callback, makes the check and the completion run
 * only from its completed handler.
 */
package com.beltaro.service.device.actionPerformer.selneFen

import app.result.Result
import app.util.CompletionCounter
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.getVlanList
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as Logger
import io.realm.RealmList

class CheckSelneFenVlanPerformer: CheckSelneFenBasePerformer() {
  override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
    val completionCounter = CompletionCounter()
    for (device in devices) {
      // Access points are skipped before the counter is incremented, so they get no VLAN data and
      // are never waited on.
      if (device.isAccessPoint) continue
      val macAddress = device.macAddress
      completionCounter.increment()
      DeviceServices.instance.getVlanList(device) { result ->
        when (result) {
          is Result.Success -> {
            val vlanList = result.successValue
            // The fetched list replaces the switch config's vlans wholesale; if no switch config
            // exists for this MAC, the list is dropped.
            this.getSwitchConfig(macAddress)?.vlans = RealmList(*vlanList.toTypedArray())
            // When an isEastman device still names VLAN 1 "default", take the VLAN 1 name from the site config
            val vlanId1 = vlanList.firstOrNull { it.vlanId == "1" }
            val vlan1Name = vlanId1?.name
            // Example: an isEastman switch reports VLAN 1 as "default" and the site config names
            // VLAN 1 "Mgmt", so the switch config ends up with "Mgmt". If the site has no VLAN 1
            // name, "default" stays.
            if (device.isEastman && vlan1Name == "default") {
              val name = this.siteConfig?.vlans?.firstOrNull { it.vlanId == "1" }?.name
              if (name != null) {
                this.getSwitchConfig(macAddress)?.vlans?.firstOrNull { it.vlanId == "1" }?.name = name
              }
            }
          }
          is Result.Failure -> {
            Logger.logCore.logError(CheckSelneFenVlanPerformer::class.java.simpleName, "getVLANList with $macAddress failed with error ${result.failureError}")
          }
        }
        // Decremented on both paths, so one failed switch does not hold back completion.
        completionCounter.decrement()
      }
    }

    val jobStep = jobStepAction.jobStep!!.get()!!
    completionCounter.setOnCompleted {
      this.saveConfigToJobStepContext(jobStep)
      val selneFenManager = this.getNewSelneFenManager()
      val allVlanIds = selneFenManager.collectVlanIds()
      // Every collected VLAN ID is checked before hasConflicts reads the combined outcome.
      allVlanIds.forEach { vlanId -> selneFenManager.checkVlan(vlanId) }
      val hasConflict = selneFenManager.hasConflicts()
      Logger.logCore.logInfo(CheckSelneFenVlanPerformer::class.java.simpleName, "CheckSelneFenVlanPerformer has conflict $hasConflict")
      this.saveAlreadyHasConflictToJobStepContextThenSendNotification(jobStep, hasConflict)
      completion(Result.factory.success("finished CheckSelneFenDnsPerformer"))
    }
  }
}
