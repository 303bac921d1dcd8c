/*
 * Checks two firmware upgrade rules: which image name FirmwareGetDownloadUrlsPerformer picks for
 * each FirmwareType, and how FirmwareCheckMeshSyncPerformer polls a device's mesh image sync
 * status. The mesh test registers each device through JavaScript service calls and a job, then
 * runs the performer on a NoWaitDispatcher, so its delays end at once while their total is
 * counted. That total and the DeviceStandIn's request log are then compared with the expected
 * number of polls and pauses.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware

import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.actionPerformer.upgradeFirmware.UpgradeCbwSpecific.FirmwareCheckMeshSyncPerformer
import com.beltaro.service.device.asdService.model.FirmwareImage
import com.beltaro.service.device.asdService.model.FirmwareType
import errors.AppException
import host.JsHost
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/** Runs coroutines at once, counting the time their delays ask for instead of waiting it. */
@OptIn(InternalCoroutinesApi::class)
private class NoWaitDispatcher : CoroutineDispatcher(), Delay {
    /**
     * Total in ms of every delay requested; it is atomic because resumptions run on IO threads.
     */
    val waited = AtomicLong()

    /**
     * Work runs on Dispatchers.IO, so the performer proceeds off the test thread while js.pump
     * waits for its result.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.IO.dispatch(context, block)

    /**
     * Called for each delay(): it adds the time requested and resumes the continuation straight
     * away instead of after that time.
     */
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        waited.addAndGet(timeMillis)
        Dispatchers.IO.dispatch(continuation.context, Runnable { continuation.resume(Unit) })
    }
}

/** The firmware upgrade rules: which image each firmware type picks, and how long the mesh image sync is polled. */
@RunWith(RobolectricTestRunner::class)
class FirmwareRulesTest {

    private val js = JsHost {}

    private fun call(method: String, vararg args: Any?): JSONObject = js.callAndWait(method, args.toList(), 5000)

    @Test
    fun eachFirmwareTypePicksTheFirstImageOfItsKind() {
        // A wrong candidate comes before each right one: .lang before the first .bin, ap1g8 and
        // capwap names before ap1g5-ME, and the older .bin last, so the first match by kind
        // decides.
        val names = listOf("cbs-fw-3.4.lang", "CBW-Bundle-10.8.zip", "ap1g5-capwap-ME-10.8", "ap1g8-ME-10.8", "ap1g5-ME-10.8", "cbs-fw-3.4.bin", "cbs-fw-3.3.bin")
        val performer = FirmwareGetDownloadUrlsPerformer().apply { firmwareImages = names.map { FirmwareImage().apply { imageName = it } } }
        assertEquals("cbs-fw-3.4.bin", performer.getFirmwareImageInfo(FirmwareType.Cbs)?.imageName)
        assertEquals("ap1g5-ME-10.8", performer.getFirmwareImageInfo(FirmwareType.CbwRoot)?.imageName)
        assertEquals("ap1g5-capwap-ME-10.8", performer.getFirmwareImageInfo(FirmwareType.CbwMesh)?.imageName)
        assertEquals("CBW-Bundle-10.8.zip", performer.getFirmwareImageInfo(FirmwareType.CbwBundle)?.imageName)
        // A null type picks no image.
        assertNull(performer.getFirmwareImageInfo(null))

        // Each name is a near miss: upper-case BIN, ap1g8 instead of ap1g5, .tar instead of .zip,
        // and no capwap name, so every type gets null; the type's name is used as the assertion
        // message.
        performer.firmwareImages = listOf("cbs-fw-3.4.BIN", "ap1g8-ME-10.8", "CBW-Bundle-10.8.tar").map { FirmwareImage().apply { imageName = it } }
        FirmwareType.values().forEach { assertNull(it.name, performer.getFirmwareImageInfo(it)) }
    }

    /** An access point stand-in of the site, known to the app as JavaScript registers it; its mesh image sync answers [complete] after [failures] errors. */
    private fun accessPoint(mac: String, complete: Boolean, failures: Int): devices.DeviceStandIn {
        // Built from the controller profile with the sync status set to complete, and with its
        // first failures requests on that path failing.
        val ap = devices.DeviceStandIn(File("examples/devices/controller.json"), JSONObject().put("mac", mac)
            .put("resources", JSONObject().put("/state/mesh-image-sync-status", JSONObject().put("isMeshImageComplete", complete)))
            .put("failures", JSONObject().put("/state/mesh-image-sync-status", failures)))
        // The device belongs to site "mesh" as its master AP and uses the DeviceStandIn's address,
        // so the performer reaches this device.
        val device = JSONObject().put("id", mac).put("macAddress", mac).put("fmVersion", "10.6.1.0").put("serialNo", "PSZ01")
            .put("hostname", "ap").put("model", "CBW150AX-B").put("ipAddress", ap.vars.getString("address")).put("pid", "CBW150AX-B")
            .put("vid", "V01").put("mdfid", "").put("swtid", "").put("isMasterAp", true).put("siteId", "mesh").put("deployState", "deployed")
        call("DeviceDataService.createDevice", device)
        // The login for site "mesh" is saved with the same call used for each device.
        call("DeviceDataService.saveMasterApCredential", "mesh", "admin", "Ap-pass1")
        // The controller's mac ends with the device's last two characters, so each of the three
        // registrations gets a different one.
        val wlc = JSONObject().put("macAddress", "0E:FF:FF:00:00:${mac.takeLast(2)}").put("pid", "CBW150AX-B").put("vid", "V01")
            .put("serialNo", "PSZ01").put("hostname", "controller").put("ipAddress", ap.vars.getString("address")).put("siteId", "mesh")
        // An auto-run job with no steps, whose preparer takes the device list and controller from
        // its initial context.
        call("RNCiscoJob.createJob", JSONObject().put("siteId", "mesh").put("jobName", "register").put("jobPreparer", "com.beltaro.service.device.AddDevicesPreparer")
            .put("jobCleanUp", JSONObject.NULL).put("estimatedMinutes", 1).put("isConcurrent", false).put("jobType", "user").put("autoRun", true)
            .put("initJobContextParams", JSONObject().put("deviceList", JSONObject().put("devices", JSONArray().put(device)).toString()).put("wlc", wlc.toString()))
            .put("steps", JSONArray()))
        // Gives the auto-run job 500 ms of host time before the device is looked up in the
        // repository.
        js.pump(500)
        return ap
    }

    /** Runs the mesh sync check on the access point [mac]; gives its result and the time it waited. */
    private fun meshSync(mac: String): Pair<Result<String, Exception>, Long> {
        // A new dispatcher on each run, so waited counts only this run's delays.
        val dispatcher = NoWaitDispatcher()
        val performer = FirmwareCheckMeshSyncPerformer().apply { coroutineScope = CoroutineScope(dispatcher) }
        var result: Result<String, Exception>? = null
        // The device is found by mac in DeviceRepository; !! throws if registration had not stored
        // it yet.
        performer.checkMeshSyncStatus(DeviceRepository().findDevice(mac)!!, JobStepAction.Builder().name("meshSync").build()) { result = it }
        js.pump(30000) { result != null }
        return result!! to dispatcher.waited.get()
    }

    /**
     * Counts every GET on the status path, the failed ones included.
     */
    private fun polls(ap: devices.DeviceStandIn) = ap.requests.count { it.startsWith("GET /state/mesh-image-sync-status") }

    @Test
    fun meshSyncIsPolledAHundredTimesMoreEveryFiveSecondsAndToleratesThreeErrors() {
        // Never complete: three failed polls and the first good one add no wait, then 100 more
        // polls 5000 ms apart, 3 + 1 + 100 = 104 polls and 100 × 5000 = 500 000 ms, ending in
        // NetworkRequestTimeOut.
        accessPoint("A4:88:73:15:00:21", complete = false, failures = 3).use { ap ->
            val (result, waited) = meshSync("A4:88:73:15:00:21")
            assertEquals("NetworkRequestTimeOut", ((result as Result.Failure).failureError as AppException).name)
            assertEquals(3 + 1 + 100, polls(ap))
            assertEquals(100 * 5000L, waited)
        }
        // Complete on the fourth poll after three errors, so there are 4 polls and only the final
        // 45 000 ms wait.
        accessPoint("A4:88:73:15:00:22", complete = true, failures = 3).use { ap ->
            val (result, waited) = meshSync("A4:88:73:15:00:22")
            assertEquals("FirmwareCheckMeshSyncPerformer sync success", (result as Result.Success).successValue)
            assertEquals(4, polls(ap))
            assertEquals("the sync is given 45 s more once complete", 45000L, waited)
        }
        // A fourth error exceeds the three tolerated, so the check fails with code 500 after 4
        // polls.
        accessPoint("A4:88:73:15:00:23", complete = true, failures = 4).use { ap ->
            val (result, _) = meshSync("A4:88:73:15:00:23")
            assertEquals(500, ((result as Result.Failure).failureError as AppException).code)
            assertEquals(4, polls(ap))
        }
    }
}
