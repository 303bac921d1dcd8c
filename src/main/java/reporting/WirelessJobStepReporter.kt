package reporting

import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.driver.model.Wireless

/**
 * Hands the SSID a step has set up on the device to the later steps of its job: writes its name
 * and cipher to the job context (read by ConnectManagementSSIDPerformer) and saves the job.
 */
object WirelessJobStepReporter {

    fun report(jobStepAction: JobStepAction, wireless: Wireless) {
        val job = jobStepAction.jobStep?.get()?.job?.get() ?: return
        job.context.add(wireless.ssidName ?: "", ContextKey.targetSsidName)
        job.context.add(wireless.ssidCipher ?: "", ContextKey.targetSsidCipher)
        job.save()
    }
}
