/*
 * Prepares an add-devices job from a controller device and a device list held in the job context,
 * updating shared state through DeviceServices.instance. The controller's node cache is cleared
 * first; then switches in the list lose their node cache and access-point kinds get the controller
 * as root. Completion always reports success.
 */
package com.beltaro.service.device

import app.jobstep.JobPreparer
import app.result.Result
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.Device
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger
import org.json.JSONObject

class AddDevicesPreparer : JobPreparer() {

    /**
     * Without a controller only the switch cache step can run.
     */
    private fun registerDevice(deviceJSONObject: JSONObject, wlc: Device?) {
        val readableMap = deviceJSONObject.toWritableMap()
        val device = Device.Builder().buildFromReadableMap(readableMap).build()
        if (device.isSwitch) {
            DeviceServices.instance.deleteNodeCache(device)
        }
        wlc?.let {
            if (device.isMasterAp || device.isMeshAP || device.isAccessPoint) {
                DeviceServices.instance.setRootDevice(device, it)
            }
        }

    }

    override fun doPrepare(
        job: Job,
        completion: (Result<Boolean, java.lang.Exception>) -> Unit
    ) {
        val wlcJSON : String? = job.context.getRaw(ContextKey.wlc.key)
        var wlc : Device? = null
        wlcJSON?.let {
            // A controller value that fails to parse is ignored, leaving wlc null so no root
            // devices are set.
            try {
                wlc = GsonUtils.Factory.defaultGson
                    .fromJson<Device>(it, object : TypeToken<Device>() {}.type)
            } catch (e: java.lang.Exception) {
            }
        }
        wlc?.let {
            DeviceServices.instance.deleteNodeCache(it)
        }
        val deviceDataJSON = job.context.getRaw(ContextKey.deviceList)
        deviceDataJSON?.let {
            val jSONObject = JSONObject(it)
            // A missing key or missing list registers nothing; a list that is not valid JSON makes
            // JSONObject throw before completion runs.
            if (jSONObject.has("devices")) {
                val array = jSONObject.getJSONArray("devices")
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    registerDevice(obj, wlc)
                }
            }
        }

        Logger.logCore.logInfo(AddDevicesPreparer::class.java.simpleName, "AddDevicesPreparer doPrepare ${job.name}")
        completion(Result.success(true))
    }

}
