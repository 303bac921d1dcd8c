/*
 * Shared flow for job steps that call a show-tech data service endpoint. doAction runs the step
 * preparation and turns any thrown exception into an error result. It then builds the network
 * endpoint from endpointParams and passes control to the subclass's doActionAfterPreparation only
 * when an endpoint was built. loadInputFromJobContext fills the device, site and port fields from
 * the job context, keeps values that are already set, and then lets the subclass read its own keys
 * through loadDataFromContext.
 */
package com.beltaro.service.device.actionPerformer.showTech

import app.action.StepActionBase
import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobContext
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.dataService.network.DataServiceClient
import com.beltaro.dal.dataService.network.NetworkRequestImpl as NetworkEndpoint
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.dravifen.CiscoLogger as NativeLogger
import com.facebook.react.bridge.WritableMap
import org.json.JSONException

abstract class CBDShowTechBasePerformer : StepActionBase(), JobStepActionContextable {

    /**
     * Built in doAction from endpointParams; subclasses may change its path before each request.
     */
    var endpoint: NetworkEndpoint? = null
    /**
     * Raw parameters the endpoint is built from; null here counts as missing input.
     */
    var endpointParams: WritableMap? = null
    /**
     * These fields take a context value only while empty, so a value set earlier wins over the
     * context.
     */
    var deviceId = ""
    var deviceName = ""
    var siteId = ""
    var hostname = ""
    var port: String = ""

    override fun doAction(jobStepAction: JobStepAction,
                    completion: (Result<String, Exception>) -> Unit,
                    reportProgress: ((JobStepActionProgress) -> Unit)?) {
       // If preparation fails, the step ends with that exception and no endpoint is built.
       try {
           prepareDoActionWithStep(jobStepAction)
       } catch (e: Exception) {
           val jobError = Result.factory.error<Exception>(e)
           completion(jobError)
           return
       }

        // Serialized copy used only for the debug log below; it is null when no parameters are
        // set.
        val endpointParams = this.endpointParams?.let { GsonUtils.defaultGson.toJson(it.toHashMap()) }
        NativeLogger.logCore.logDebug(CBDShowTechBasePerformer::class.java.simpleName, "doActionAfterPreparation endpointParams=${endpointParams}")

        endpoint = DataServiceClient.buildEndpointFromParams(this.endpointParams!!)

        // Without an endpoint the step fails with JobContextNotFound, and doActionAfterPreparation
        // is not called.
        if (endpoint == null) {
            NativeLogger.logCore.logError(CBDShowTechBasePerformer::class.java.simpleName, "doActionAfterPreparation endpoint is null")

            completion(Result.factory.error(JobError.JobContextNotFound.exception))
            return
        }

        this.doActionAfterPreparation(jobStepAction, completion)
    }

    abstract fun doActionAfterPreparation(jobStepAction: JobStepAction,
                                          completion: (Result<String, Exception>) -> Unit)

    /**
     * Checks only the endpoint parameters; subclasses add their own required fields on top of
     * this.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return endpointParams == null
    }

    @Throws(JSONException::class)
    abstract fun loadDataFromContext(jobContext: JobContext)

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        NativeLogger.logCore.logDebug(CBDShowTechBasePerformer::class.java.simpleName, "CBDShowTech loadInputFromJobContext ")
        // With no job context the method returns early, so the port default and the subclass
        // loading below are skipped.
        val jobContext =  getJobContextFrom(jobStepAction) ?: return

        if (siteId.isEmpty()) {
            jobContext.getRaw(ContextKey.siteId)?.let {
                siteId = it
            }
        }

        if (hostname.isEmpty()) {
            jobContext.getRaw(ContextKey.hostname)?.let {
                hostname = it
            }
        }

        if (deviceId.isEmpty()) {
            jobContext.getRaw(ContextKey.deviceId)?.let {
                deviceId = it
            }
        }

        if (deviceName.isEmpty()) {
            jobContext.getRaw(ContextKey.deviceName)?.let {
                deviceName = it
            }
        }

        if (port.isEmpty()) {
            jobContext.getRaw(ContextKey.port)?.let {
                port = it
            }
        }

        // For example, no port anywhere gives "443", while a context port of "8443" is kept.
        if (port.isEmpty()) {
            port = "443"
        }

        // Runs last, so the subclass sees the shared fields already filled.
        loadDataFromContext(jobContext)
    }
}
