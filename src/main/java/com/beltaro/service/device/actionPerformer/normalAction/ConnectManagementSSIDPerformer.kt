/*
 * Runs a job step that makes sure the device is on the management Wi-Fi network named in the job
 * context. doAction stores the step and its completion callback, reads inputs from the context,
 * fetches the job's site, and then either succeeds at once in wired mode or calls
 * tryConnectedToMgmtSSID. An empty cipher means the code only polls the current SSID on a
 * coroutine every 20 s; a non-empty cipher makes WifiConnector join the network. Connection
 * outcomes go through notifyConnectToManagementSSIDResult, which uses the stored jobStepAction and
 * completion, so doAction must set them before any later method runs.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import app.result.Result
import app.wifi2.ConnectWifiInfo
import app.wifi2.WifiConnector
import app.wifi2.WifiStateHolder
import com.beltaro.MainApplication
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobContext
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.features.site.model.Site
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.actionPerformer.WiFiCheckDisableBasePerformer
import com.beltaro.service.site.SiteUtil
import com.dravifen.CiscoLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectManagementSSIDPerformer : WiFiCheckDisableBasePerformer(), JobStepActionContextable {
    /**
     * Set at the start of doAction; the notify method and the polling coroutine read it, so
     * calling them before doAction throws UninitializedPropertyAccessException.
     */
    lateinit var jobStepAction : JobStepAction
    lateinit var completion : (Result<String, Exception>) -> Unit

    // maximum wifi connection waiting time
    var expectWaitTime = 180000L
    // time waited so far
    var waitTime = 0L
    // every 20 seconds update the progress
    private val progressRefreshInterval = 20000L

    /**
     * Stays null until the job context supplies a name; isOneOfNeededInfoEmpty reports only on
     * this field.
     */
    var targetSsidName:String? = null
    /**
     * An empty value selects switch-only mode (wait for the SSID), and a non-empty value selects
     * an active connect attempt.
     */
    var targetSsidCipher = ""
    var wifiManagerUtil:WifiConnector = WifiConnector(MainApplication.appContext)
    var isOnlyChooseMgmtWifi = false

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        this.jobStepAction = jobStepAction
        this.completion = completion
        // If preparing the step or reading the context throws, the failure goes straight to
        // completion and the site lookup never starts.
        try {
            prepareDoActionWithStep(jobStepAction)
            loadInputFromJobContext(jobStepAction)
        } catch (e: Exception) {
            return completion(Result.Failure(e))
        }
        // If the step, its job or the site id is missing, siteId is null and the step fails with
        // JobContextNotFound.
        val job = this.jobStepAction.jobStep?.get()?.job?.get()
        val context: JobContext? = job?.context
        val siteId = job?.siteId
        if(siteId!=null) {
            // load target site info
            SiteUtil.fetchSite(
                siteId
            ) { result ->
                val localSite: Site? =
                    when (result) {
                        is Result.Success -> result.value
                        is Result.Failure -> return@fetchSite this.completion(Result.Failure(result.error))
                    }
                // A missing site or job context fails the step with JobStepActionFailed;
                // completion is called before the error is logged.
                if(localSite != null && context != null){
                    // In wired mode the step succeeds without checking or joining any Wi-Fi
                    // network.
                    if(localSite.siteConfig?.noNeedConnectWiFi == true){
                        CiscoLogger.logCore.logInfo(this::class.java.simpleName,"skip check in wired mode")
                        notifyConnectToManagementSSIDResult(null)
                    }else{
                        CiscoLogger.logCore.logInfo(this::class.java.simpleName,"Trying to connect WiFi")
                        tryConnectedToMgmtSSID(context!!)
                    }
                }else{
                    this.completion(Result.Failure(JobError.JobStepActionFailed.exception))
                    CiscoLogger.logCore.logError(this::class.java.simpleName,"Can not get local site info for job: ${job?.name} ${job?.id}")
                }
            }
        }else{
            return this.completion(Result.Failure(JobError.JobContextNotFound.exception))
        }

    }


    override fun isOneOfNeededInfoEmpty(): Boolean {
        return targetSsidName == null
    }

    /**
     * After the base class success handling, this sets a flag on WifiConnector itself rather than
     * on this instance, so it affects other users of that class.
     */
    override fun onActionSuccess(jobStepAction: JobStepAction){
        super.onActionSuccess(jobStepAction)
        WifiConnector.fallbackEnabled = true
    }


    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        //get expect Time
        val jobContext = jobStepAction.jobStep?.get()?.job?.get()?.context
        // The context value is in seconds, so 60 becomes 60000 ms.
        jobContext?.getLong(ContextKey.expectedWaitTime)?.also { second->
            expectWaitTime = second * 1000
            CiscoLogger.logCore.logVerbose(this::class.java.simpleName,"loadInputFromJobContext expectWaitTime=$second seconds")
        }
        jobContext?.getRaw(ContextKey.targetSsidName)?.also {
            targetSsidName = it
            CiscoLogger.logCore.logVerbose(this::class.java.simpleName,"loadInputFromJobContext targetSsidName=$it ")
        }
        jobContext?.getRaw(ContextKey.targetSsidCipher)?.also{
            targetSsidCipher = it
            CiscoLogger.logCore.logInfo(this::class.java.simpleName,"loadInputFromJobContext targetSsidCipher")
        }
        jobContext?.getBool(ContextKey.isOnlyChooseMgmtWifi)?.also{
            isOnlyChooseMgmtWifi = it
        }
        // This runs after the expected wait time is read, so it always overrides it. At 1000 ms,
        // the first 20000 ms tick already exceeds the limit, so the switch-only wait ends after
        // one interval.
        if(isOnlyChooseMgmtWifi){
            expectWaitTime = 1000
        }

    }


    /**
     * connect to the management ssid, or in switch only mode wait until the current ssid is the management ssid
     */
    fun tryConnectedToMgmtSSID(context:JobContext){
        val targetSsidName = this.targetSsidName
        if(targetSsidName==null){
            CiscoLogger.logCore.logWarning(this::class.java.simpleName,"SSID targetSsidName is nil or empty ")
            notifyConnectToManagementSSIDResult(JobError.SsidIsEmpty.exception)
            return
        }
        // The SSID is read once here for the first decision; the polling path reads it again on
        // each tick.
        var currentSSID = WifiConnector.getCurrentSsid()
        //connect to ap only when ssid is wireless,not switch only mode
        if (targetSsidCipher?.isEmpty() == true){
            CiscoLogger.logCore.logVerbose(this::class.java.simpleName,"connectSSID switch only: mgmt ssid $targetSsidName, current ssid=$currentSSID")
            //switch only mode,just check next connect only when wifi ssid is equal local site managed ssids
            if(currentSSID == targetSsidName){
                notifyConnectToManagementSSIDResult(null)
            }else{
                CiscoLogger.logCore.logVerbose(this::class.java.simpleName,"switch only manage ssid is not equal current ssid")
                waitAndRefreshProgress(context, targetSsidName)

            }

        }else{
            CiscoLogger.logCore.logVerbose(this::class.java.simpleName,"connectSSID wireless mgmtWireless: manage ssid $targetSsidName")
            connectSSID(targetSsidName,targetSsidCipher!!)
        }
    }

    /**
     * connect to ssid
     */
    private fun connectSSID(ssid:String,ssidCipher:String){
        //check wifi is connected
        if(WifiConnector.getCurrentSsid() == ssid){
            // The step skips connectWifi when the device is already on the wanted SSID.
            return notifyConnectToManagementSSIDResult(null)
        }
        CiscoLogger.logCore.logInfo(this::class.java.simpleName,"connectSSID try to connect $ssid")
        // Inside this object expression `this` is the listener, so the log tags below use the
        // listener's class name. A true result means success, and a false result fails the step
        // with SsidFailedToConnect.
        wifiManagerUtil.connectWifi(ssid, ssidCipher, 1,object : WifiConnector.ConnectResultListener {
            override fun connectResult(result: Boolean) {
                if(result){
                    CiscoLogger.logCore.logInfo(this::class.java.simpleName,"Succeed to connect to $ssid")
                    notifyConnectToManagementSSIDResult(null)
                }else{
                    CiscoLogger.logCore.logError(this::class.java.simpleName,"Failed to connect to $ssid")
                    notifyConnectToManagementSSIDResult(JobError.SsidFailedToConnect.exception)
                }
            }
        })

    }

    /**
     * call completion to notify result
     */
    private fun notifyConnectToManagementSSIDResult(error:Exception?){
        CiscoLogger.logCore.logInfo(this::class.java.simpleName,"notifyConnectToManagementSSIDResult")
        if(error==null) {
            // On success the step is marked fully complete before completion receives "OK"; on
            // failure no progress call is made.
            jobStepAction.reportAllCompleted()
            completion(Result.Success("OK"))
        }else{
            completion(Result.Failure(error))
        }
    }

    /**
     * waits one refresh interval, then reports progress and waits again until expectWaitTime is reached
     */
    private fun waitAndRefreshProgress(context: JobContext,ssid:String) {
        // waitTime grows by 20000 per tick and is kept on the instance. With the default 180000 ms
        // limit, the ninth tick fails the step unless the SSID has matched.
        val waitTimeCache = progressRefreshInterval
        // Each tick runs in a new coroutine on the Default dispatcher, and the recursive call at
        // the end schedules the next one. As a result, completion may be called from a background
        // thread.
        CoroutineScope(Dispatchers.Default).launch{
            delay(waitTimeCache)
            waitTime += waitTimeCache
            // A match on any tick ends the wait with success, even before the limit is reached.
            if (WifiConnector.getCurrentSsid() == ssid) {
                notifyConnectToManagementSSIDResult(null)
            } else if (waitTime >= expectWaitTime) {
                //show block ui
                WifiStateHolder.instance.getEvents().send(ConnectWifiInfo(ssid = ssid))
                // `this@ConnectManagementSSIDPerformer` is needed here because inside launch
                // `this` is the CoroutineScope.
                CiscoLogger.logCore.logVerbose(this@ConnectManagementSSIDPerformer::class.java.simpleName,"switch only show block ui")

                notifyConnectToManagementSSIDResult(JobError.SsidFailedToConnect.exception)
            }else {
                CiscoLogger.logCore.logVerbose(
                    this@ConnectManagementSSIDPerformer::class.java.simpleName,
                    "switch only waitAndRefreshProgress"
                )
                // Progress is a percentage of the limit; for example, 60000 ms waited of 180000
                // gives about 33.3.
                val progress = (waitTime * 100f) / (expectWaitTime * 1f)
                jobStepAction.reportAll(progress)
                waitAndRefreshProgress(context, ssid)
            }
        }
    }
}
