/*
 * Reads two JSON devices from the job context, the wlc and masterAp entries, each parsed to null
 * on any exception. A parsed wlc has its node cache deleted in DeviceServices, and when both parse
 * the master is set as root device against the wlc.
 */
package com.beltaro.service.device

import app.jobstep.JobPreparer
import app.result.Result
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.Device
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger

class AddMastAPPreparer : JobPreparer() {
    override fun doPrepare(job: Job, completion: (Result<Boolean, Exception>) -> Unit) {
        val wlcJson = job.context.getRaw(ContextKey.wlc.key)
        val wlc: Device? = try {
            GsonUtils.defaultGson.fromJson<Device>(wlcJson,
                    object : TypeToken<Device>() {}.type
            )
        } catch (e: Exception) {
            null
        }

        if (wlc != null) {
            val networkService = DeviceServices.instance
            networkService.deleteNodeCache(wlc)
        }

        val masterSwitchJson = job.context.getRaw(ContextKey.masterAp.key)
        val masterSwitch: Device? = try {
            GsonUtils.defaultGson.fromJson<Device>(masterSwitchJson,
                    object : TypeToken<Device>() {}.type
            )
        } catch (e: Exception) {
            null
        }

        // If only the master parses, no root device is set.
        if (masterSwitch != null && wlc != null) {
            DeviceServices.instance.setRootDevice(masterSwitch, wlc)
        }

        CiscoLogger.logCore.logDebug(AddMastAPPreparer::class.java.simpleName,"AddMastAPPreparer doPrepare ${job.name}")
        // Reported even when neither device parsed, so preparation never fails here.
        completion(Result.success(true))
    }
}
