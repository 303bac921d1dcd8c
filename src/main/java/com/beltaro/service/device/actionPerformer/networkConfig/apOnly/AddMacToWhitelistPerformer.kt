/*
 * Sends the job's MAC address list to a device's whitelist as one job step.
 * loadInputFromJobContext runs the base loader and then fills macAddressWhiteList from the job
 * context, so it must run before doActionAfterPreparation reads the list. The action either
 * finishes at once for an empty list or hands the device and list to DeviceServices. The outcome
 * goes back through the completion callback, and the step is reported fully completed only on
 * success.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.apOnly

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.beltaro.service.device.addMacAddressListToWhiteList
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger
import org.json.JSONException

internal class AddMacToWhitelistPerformer : NetworkConfigBasePerformer() {
    /**
     * Holds the addresses to whitelist and stays empty until loadInputFromJobContext decodes a
     * value; an empty list makes the action succeed without calling the device.
     */
    var macAddressWhiteList: List<String> = emptyList()

    /**
     * This is an expression body, so the when gives the result; a missing device fails at once
     * with JobContextNotFound before the list is looked at.
     */
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit):Unit = when(val currentDevice = device){
        null -> completion(Result.failure(JobError.JobContextNotFound.exception))
        else -> {
            //If white list is empty then skip this add white list api call.
            if (macAddressWhiteList.isEmpty()) {
                Logger.logCore.logInfo(AddMacToWhitelistPerformer::class.java.simpleName, "macAddressWhiteList is empty, do not need to add any mac address to white list")
                jobStepAction.reportAllCompleted();
                completion(Result.success("AddMacToWhitelistPerformer success without set any white list"))
            } else {
                // The call is asynchronous, so completion is invoked from inside this callback
                // rather than when the call returns.
                DeviceServices.instance.addMacAddressListToWhiteList(currentDevice, macAddressWhiteList) { result ->
                    when (result) {
                        is Result.Success -> {
                            Logger.logCore.logInfo(AddMacToWhitelistPerformer::class.java.simpleName, "AddMacToWhitelistPerformer success with device ${currentDevice.macAddress}")
                            jobStepAction.reportAllCompleted();
                            completion(Result.success("AddMacToWhitelistPerformer success"))
                        }
                        is Result.Failure -> {
                            // On failure the step is not reported as completed, and the device
                            // error is passed on unchanged.
                            val error = result.failureError
                            Logger.logCore.logError(AddMacToWhitelistPerformer::class.java.simpleName, "AddMacToWhitelistPerformer add failed with ${currentDevice.macAddress} with error $error")
                            completion(Result.failure(error))
                        }
                    }
                }
            }
        }
    }

    /**
     * True when either input is missing, so an empty whitelist counts as missing here even though
     * doActionAfterPreparation treats it as a success.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return this.device == null || macAddressWhiteList.isEmpty();
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        super.loadInputFromJobContext(jobStepAction)
        // Without a job context the list keeps its previous value.
        val jobContext = getJobContextFrom(jobStepAction) ?: return;
        // A raw value such as ["a","b"] gives a two-entry list, while an absent key or a JSON null
        // result falls through the elvis to the existing list.
        macAddressWhiteList = jobContext.getRaw(ContextKey.macAddressWhiteList.key)?.let {
            // The TypeToken keeps the List<String> element type, which a plain class literal would
            // lose to type erasure.
            val type = object : TypeToken<List<String>>() {}.type;
            // A value that cannot be decoded leaves the current list unchanged.
            try {
                GsonUtils.Factory.defaultGson.fromJson<List<String>>(it, type)
            } catch (e: Exception) {
                null
            }
        } ?: macAddressWhiteList
    }
}
