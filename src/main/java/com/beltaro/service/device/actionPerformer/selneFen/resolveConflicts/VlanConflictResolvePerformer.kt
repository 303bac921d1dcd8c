/*
 * Applies a chosen list of VLANs to resolve a conflict, either on one switch device or in a site's
 * stored configuration. The VLAN list is loaded from the job context unless it is already filled,
 * and an empty list counts as missing input alongside the base class's own check. When a device is
 * set, only switches are accepted and the device service writes the VLANs. With no device, the
 * site record named by siteId has its VLANs replaced. Both routes end in shared handlers that log,
 * report the result and invoke the callback.
 */
package com.beltaro.service.device.actionPerformer.selneFen.resolveConflicts

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.ContextOperable
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.driver.model.VLAN
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.setVlans
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as NativeLogger
import org.json.JSONException
import app.result.Result
import site.SiteRepository

class VlanConflictResolvePerformer : SelneFenResolveBasePerformer() {

    /**
     * Filled by loadInputFromJobContext only while empty, so a list set beforehand is kept and
     * never merged with context data.
     */
    var vlanList = arrayListOf<VLAN>()

    /**
     * A non-null device takes the device route; with no device the site route runs, and it needs
     * siteId to be set.
     */
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        device?.let {
            setDeviceVlan(it, vlanList, jobStepAction, completion)
        } ?: setSiteVlan(vlanList, jobStepAction, completion)
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return super.isOneOfNeededInfoEmpty() || vlanList.isEmpty()
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // With no job context the method returns before the base class loads its own input.
        val operable: ContextOperable = getJobContextFrom(jobStepAction) ?: return
        super.loadInputFromJobContext(jobStepAction)
        if (vlanList.isEmpty()) {
            val raw = operable.getRaw(ContextKey.vlanList.key)
            var decoded: List<VLAN>? = null
            if (raw != null) {
                val gson = GsonUtils.defaultGson
                try {
                    val type = object : TypeToken<List<VLAN>>() {}.type
                    // Decode errors are caught, so bad JSON leaves vlanList empty, and
                    // isOneOfNeededInfoEmpty then returns true.
                    decoded = gson.fromJson(raw, type)
                } catch (e: Exception) {
                    // Undecodable input leaves the list unchanged
                }
            }
            decoded?.let { vlanList.addAll(it) }
        }
    }

    private fun resolveFail(error: Exception, completion: (Result<String, Exception>) -> Unit) {
        NativeLogger.logCore.logError(
            VlanConflictResolvePerformer::class.java.simpleName,
            "VlanConflictResolvePerformer set vlans failed with error $error"
        )
        completion(Result.failure(error))
    }

    private fun resolveSuccess(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        NativeLogger.logCore.logInfo(
            VlanConflictResolvePerformer::class.java.simpleName,
            "VlanConflictResolvePerformer set vlans success"
        )
        // Only success marks the whole job step complete, and it does so before the callback runs.
        jobStepAction.reportAllCompleted()
        completion(Result.success("VlanConflictResolvePerformer success"))
    }

    private fun setDeviceVlan(device: Device, vlanList: List<VLAN>, jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        // A device that is not a switch fails with NotSupportedDevice, and the device service is
        // never called.
        if (!device.isSwitch) {
            resolveFail(JobError.NotSupportedDevice.exception, completion)
            return
        }
        DeviceServices.instance.setVlans(device, vlanList) { result ->
            when (result) {
                is Result.Success -> resolveSuccess(jobStepAction, completion)
                is Result.Failure -> resolveFail(result.failureError, completion)
            }
        }
    }

    private fun setSiteVlan(vlanList: List<VLAN>, jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        // siteId!! throws if siteId is null, before any update is attempted.
        SiteRepository().updateSite(
            siteID = siteId!!,
            update = { siteInRealm, _ ->
                siteInRealm.siteConfig?.vlans?.clear()
                vlanList.forEach {
                    siteInRealm.siteConfig?.vlans?.add(it)
                }
            },
            completion = {
                when (it) {
                    is Result.Success -> resolveSuccess(jobStepAction, completion)
                    is Result.Failure -> resolveFail(it.failureError, completion)
                }
            }
        )
    }
}
