/*
 * Tests the job engine the way JavaScript uses it. Every call goes by name through
 * JsHost.callAndWait to the job module, and job state is read back from the JSON that getJob
 * returns. Most actions name ScriptedPerformer by its class name. It records each action it starts
 * in a shared list and parks the completions of hold actions in a shared map, so the test decides
 * when they finish. Both collections are static and synchronized, so reset must clear them before
 * each test or one test's records leak into the next. Time moves by pumping the JsHost and, for
 * the wait performer, by idling the main looper.
 */
package com.beltaro.common.library.job

import android.os.Looper
import app.action.StepActionBase
import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import host.JsHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

/**
 * A performer as JavaScript names one, by class: an action named "fail..." fails at once, one named
 * "hold..." waits until the test finishes it, any other succeeds at once.
 */
class ScriptedPerformer : StepActionBase() {
    /**
     * Records the name before choosing an outcome, so started shows start order even for actions
     * that fail. The prefix picks the outcome: failA fails at once, holdA is parked in held, and
     * okB reports all progress and then succeeds.
     */
    override fun doAction(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit, reportProgress: ((JobStepActionProgress) -> Unit)?) {
        started.add(jobStepAction.name)
        when {
            jobStepAction.name.startsWith("fail") -> completion(Result.failure(JobError.JobStepActionFailed.exception))
            jobStepAction.name.startsWith("hold") -> held[jobStepAction.name] = completion
            else -> { jobStepAction.reportAllCompleted(); completion(Result.success("done")) }
        }
    }

    companion object {
        val started: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Keyed by action name. finish removes the entry, so each parked completion is called at
         * most once.
         */
        val held: MutableMap<String, (Result<String, Exception>) -> Unit> = Collections.synchronizedMap(mutableMapOf())
    }
}

/** The rules of the job engine behind RNCiscoJob, driven as JavaScript drives it. */
@RunWith(RobolectricTestRunner::class)
class JobRulesTest {

    /**
     * Ignores every message; these tests read state through getJob rather than through events.
     */
    private val js = JsHost {}
    private val performer = ScriptedPerformer::class.java.name

    @Before
    fun reset() {
        ScriptedPerformer.started.clear()
        ScriptedPerformer.held.clear()
    }

    /**
     * Calls a job-module method with positional arguments and returns the reply object. Its
     * resolve field holds what the call resolved to.
     */
    private fun call(method: String, vararg args: Any?): JSONObject = js.callAndWait("RNCiscoJob.$method", args.toList(), 3000, after = 100)

    /**
     * Builds one step for site s1 with a fixed master device and no slaves. Every action names
     * ScriptedPerformer, except names starting with gone, which name a class the engine cannot
     * resolve.
     */
    private fun step(name: String, vararg actions: String, mode: String = "serial", after: List<String> = emptyList()) = JSONObject()
        .put("siteId", "s1").put("stepName", name).put("actionMode", mode).put("extrasJSON", JSONObject.NULL)
        .put("deviceCluster", JSONObject().put("masterDeviceId", "AA:BB:CC:00:00:01").put("slaveDevices", JSONArray()))
        .put("dependencies", JSONArray(after))
        .put("actions", JSONArray(actions.map { JSONObject().put("actionName", it).put("performerName", if (it.startsWith("gone")) "com.example.Gone" else performer).put("weight", 1) }))

    /** Creates a job from its definition as JS sends it and lets its first steps start; returns what createJob resolves. */
    private fun create(name: String, vararg steps: JSONObject, site: String = "s1", concurrent: Boolean = false, autoRun: Boolean = true,
                       context: JSONObject = JSONObject()): JSONObject {
        val created = call("createJob", JSONObject().put("siteId", site).put("jobName", name).put("jobPreparer", JSONObject.NULL)
            .put("jobCleanUp", JSONObject.NULL).put("estimatedMinutes", 1).put("isConcurrent", concurrent).put("jobType", "user")
            .put("autoRun", autoRun).put("initJobContextParams", context).put("steps", JSONArray(steps.toList())))
        // autoRun is true by default, so createJob may start the job; pumping here lets its first
        // steps start before the caller checks started.
        js.pump(200)
        // The resolve object holds result and jobId, plus globalJobId of the blocking job when the
        // job is refused.
        return created.getJSONObject("resolve")
    }

    /**
     * getJob resolves to a JSON string, so it is parsed into an object here.
     */
    private fun job(key: String) = JSONObject(call("getJob", key).getString("resolve"))

    private fun status(key: String) = job(key).getString("statusValue")

    private fun stepStatuses(key: String) = job(key).getJSONArray("steps").let { steps -> (0 until steps.length()).map { steps.getJSONObject(it).getString("statusValue") } }

    private fun finish(action: String) {
        // The non-null assertion throws if the action was never parked, so finishing an action
        // that did not start fails the test.
        ScriptedPerformer.held.remove(action)!!(Result.success("done"))
        js.pump(300)
    }

    private fun awaitStatus(key: String, status: String) {
        js.pump(5000) { job(key).getString("statusValue") == status }
        // Asserting after the pump means a status that is never reached fails with the actual
        // status shown.
        assertEquals(status, status(key))
    }

    @Test
    fun serialStepsRunInTurnConcurrentOnesAtOnceAndAWaitTakesItsTimeFromTheContext() {
        val serial = create("serial", step("one", "holdA"), step("two", "holdB", after = listOf("one"))).getString("jobId")
        // Step two depends on step one, so only holdA starts and step two stays idle until holdA
        // finishes.
        assertEquals(listOf("holdA"), ScriptedPerformer.started)
        assertEquals(listOf("inProgress", "idle"), stepStatuses(serial))
        finish("holdA")
        assertEquals(listOf("holdA", "holdB"), ScriptedPerformer.started)
        finish("holdB")
        awaitStatus(serial, "completedSuccessfully")

        ScriptedPerformer.started.clear()
        val concurrent = create("concurrent", step("one", "holdC"), step("two", "holdD", "holdE", mode = "concurrent"), concurrent = true).getString("jobId")
        // The job is concurrent and step two has no dependency, so both steps start at once. Step
        // two's concurrent mode also starts both of its actions, so all three are running before
        // any finishes. Finishing them out of order below still completes the job.
        assertEquals(setOf("holdC", "holdD", "holdE"), ScriptedPerformer.started.toSet())
        listOf("holdE", "holdC", "holdD").forEach { finish(it) }
        awaitStatus(concurrent, "completedSuccessfully")

        // WaitPerformer ticks every 10 s of the main clock until the context's expected wait (20 s) has passed.
        val wait = create("wait", JSONObject(step("pause").toString()).put("actions", JSONArray().put(JSONObject().put("actionName", "pause")
            .put("performerName", "com.beltaro.service.device.actionPerformer.normalAction.WaitPerformer").put("weight", 1))),
            context = JSONObject().put("pause_expectedWaitTime", "20")).getString("jobId")
        js.pump(300)
        // While waiting, the performer marks the device as rebooting in the job context, stored as
        // the string true.
        assertEquals("true", job(wait).getJSONObject("context").getJSONObject("data").getString("isDeviceRebooting"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten of the twenty seconds have passed, so progress is 10 / 20 × 100 = 50.
        assertEquals(50.0, job(wait).getJSONObject("_progress").getDouble("progress"), 0.1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitStatus(wait, "completedSuccessfully")
        // Completing the wait sets the flag back to the string false.
        assertEquals("false", job(wait).getJSONObject("context").getJSONObject("data").getString("isDeviceRebooting"))
    }

    @Test
    fun aFailingActionFailsItsStepAndJobWhileTheOtherConcurrentActionsStillFinish() {
        val serial = create("serial", step("one", "failA", "okB"), step("two", "okC", after = listOf("one"))).getString("jobId")
        js.pump(300)
        // In a serial step the first failure ends the step, so okB never starts. The job ends
        // completedWithError and the dependent step stays idle.
        assertEquals(listOf("failA"), ScriptedPerformer.started)
        assertEquals("completedWithError", status(serial))
        assertEquals(listOf("completedWithError", "idle"), stepStatuses(serial))
        // The stored action error keeps the name of the JobError the performer failed with.
        assertEquals("JobStepActionFailed", job(serial).getJSONArray("steps").getJSONObject(0).getJSONArray("actions").getJSONObject(0).getJSONObject("error").getString("name"))
        call("cleanSiteJobs", "s1")

        ScriptedPerformer.started.clear()
        val concurrent = create("concurrent", step("one", "failD", "holdE", mode = "concurrent")).getString("jobId")
        // In a concurrent step a failure does not stop the other action. holdE keeps the step
        // inProgress until it is finished, and only then do the step and the job end with error.
        assertEquals(setOf("failD", "holdE"), ScriptedPerformer.started.toSet())
        assertEquals(listOf("inProgress"), stepStatuses(concurrent))
        finish("holdE")
        awaitStatus(concurrent, "completedWithError")
        assertEquals(listOf("completedWithError"), stepStatuses(concurrent))
    }

    @Test
    fun skippedFailuresLetTheJobCompleteAndSkippingStepsDropsTheirDependents() {
        val kept = create("kept", step("one", "failA", "okB"), step("two", "okC", after = listOf("one"))).getString("jobId")
        // With false, the steps are kept and the call resolves false. The failed action becomes
        // skippedWithError and the run goes on to okB and then okC, so the job completes.
        assertEquals(false, call("skipJobFailedActions", kept, false).get("resolve"))
        awaitStatus(kept, "completedSuccessfully")
        assertEquals(listOf("failA", "okB", "okC"), ScriptedPerformer.started)
        assertEquals("skippedWithError", job(kept).getJSONArray("steps").getJSONObject(0).getJSONArray("actions").getJSONObject(0).getString("statusValue"))

        val dropped = create("dropped", step("one", "okD"), step("two", "failE"), step("three", "okF", after = listOf("two"))).getString("jobId")
        // With true, the failed step two is removed, and so is step three, which depends on it.
        // Only step one remains, and okF never starts.
        call("skipJobFailedActions", dropped, true)
        awaitStatus(dropped, "completedSuccessfully")
        assertEquals(listOf("one"), job(dropped).getJSONArray("steps").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("name") } })
        assertTrue("okF" !in ScriptedPerformer.started)
    }

    @Test
    fun aRunningUserJobHoldsItsSiteUntilItEndsThenTheWaitingJobRuns() {
        val running = create("running", step("one", "holdA")).getString("jobId")
        val waiting = create("waiting", step("one", "okB"))
        // While holdA keeps the first user job running on s1, a second s1 job is created but
        // refused. The refusal names the running job's id.
        assertEquals("FailedWithDifferentRunningJob", waiting.getString("result"))
        assertEquals(running, waiting.getString("globalJobId"))
        // runJob refuses the waiting job the same way but answers Success for the job that is
        // already running.
        assertEquals("FailedWithDifferentRunningJob", call("runJob", waiting.getString("jobId")).getString("resolve"))
        assertEquals("Success", call("runJob", running).getString("resolve"))
        assertEquals(listOf("holdA"), ScriptedPerformer.started)
        assertEquals(true, call("hasRunningUserJobInSite", "s1").get("resolve"))
        // A job on site s2 is not blocked by the job running on s1.
        assertEquals("Success", create("elsewhere", step("one", "okC"), site = "s2").getString("result"))

        finish("holdA")
        awaitStatus(waiting.getString("jobId"), "completedSuccessfully")
        // The order shows that the s2 job ran at once and the waiting s1 job ran only after holdA
        // finished.
        assertEquals(listOf("holdA", "okC", "okB"), ScriptedPerformer.started)
    }

    @Test
    fun anActionWhosePerformerDoesNotResolveIsLeftOutAndAStepLeftEmptySucceeds() {
        // The gone actions name a class that cannot be resolved, so they are left out of their
        // steps. Step two ends with no actions and still counts as succeeded.
        val key = create("partly", step("one", "goneA", "okB"), step("two", "goneC")).getString("jobId")
        awaitStatus(key, "completedSuccessfully")
        val steps = job(key).getJSONArray("steps")
        assertEquals(listOf("okB"), (0 until steps.getJSONObject(0).getJSONArray("actions").length()).map { steps.getJSONObject(0).getJSONArray("actions").getJSONObject(it).getString("name") })
        assertEquals(0, steps.getJSONObject(1).getJSONArray("actions").length())
        assertEquals(listOf("okB"), ScriptedPerformer.started)
    }

    @Test
    fun aSiteKeepsNoMoreThanTwentyCompletedUserJobs() {
        repeat(22) { i ->
            val key = create("sync$i", step("one", "ok$i")).getString("jobId")
            awaitStatus(key, "completedSuccessfully")
        }
        create("other", step("one", "okOther"), site = "s2")
        create("another", step("one", "okAnother"), site = "s12")
        js.pump(300)
        // Twenty-two completed jobs on s1 leave twenty. The s2 and s12 jobs are counted in their
        // own lists, so s12 is kept apart from s1 even though it begins with the same text.
        assertEquals(20, call("getUserJobs", "s1").getJSONArray("resolve").length())
        assertEquals(1, call("getUserJobs", "s2").getJSONArray("resolve").length())
        assertEquals(1, call("getUserJobs", "s12").getJSONArray("resolve").length())
    }

    @Test
    fun storedJobsComeBackAfterARestartWithTheirErrorsAndWorkInProgressSetBackToIdle() {
        val done = create("done", step("one", "okA")).getString("jobId")
        awaitStatus(done, "completedSuccessfully")
        val failed = create("failed", step("one", "failX"), site = "s2").getString("jobId")
        val cut = create("cut", step("one", "okB"), step("two", "holdC", after = listOf("one"))).getString("jobId")
        assertEquals(listOf("completedSuccessfully", "inProgress"), stepStatuses(cut))

        // The app starts again: MainApplication's JobManager.init with a new store and scheduler over the same preferences.
        JobManager.init(RuntimeEnvironment.getApplication(), JobStore.create(RuntimeEnvironment.getApplication()), JobScheduler())
        // After the new init, the failed job on s2 still carries its stored error name.
        assertEquals("JobStepActionFailed", job(failed).getJSONArray("steps").getJSONObject(0).getJSONArray("actions").getJSONObject(0)
            .getJSONObject("error").getString("name"))
        assertEquals("completedSuccessfully", status(done))
        // The completed job keeps its status and the 100 progress of its device.
        assertEquals(100.0, job(done).getJSONArray("steps").getJSONObject(0).getJSONArray("actions").getJSONObject(0)
            .getJSONObject("_progress").getJSONArray("deviceProgress").getJSONObject(0).getDouble("progress"), 0.0)
        assertEquals("idle", status(cut))
        // The interrupted job, its running step and that step's action all come back idle, while
        // its finished step stays completed.
        assertEquals(listOf("completedSuccessfully", "idle"), stepStatuses(cut))
        assertEquals("idle", job(cut).getJSONArray("steps").getJSONObject(1).getJSONArray("actions").getJSONObject(0).getString("statusValue"))

        assertEquals(cut, call("runUserJobInCurrentSite", "s1").getJSONObject("resolve").getString("jobId"))
        // Resuming the idle job starts holdC a second time, while okB in the completed step is not
        // run again.
        assertEquals(listOf("okA", "failX", "okB", "holdC", "holdC"), ScriptedPerformer.started)
        finish("holdC")
        awaitStatus(cut, "completedSuccessfully")
    }
}
