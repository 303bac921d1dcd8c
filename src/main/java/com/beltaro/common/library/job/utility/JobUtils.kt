/*
 * Turns a ReadableMap job description from the React Native bridge into a Job. buildJob reads the
 * job-level fields and calls setupSteps, which builds each JobStep through buildJobStep, which in
 * turn builds each JobStepAction through buildJobAction. Step dependencies are linked only after
 * every step exists. Action performers are created by reflection from class names. Invalid actions
 * and steps are skipped rather than failing the job. The file also compares jobs for identity and
 * records the device-rebooting flag in a job's context.
 */
package com.beltaro.common.library.job.utility

import android.util.Log

import app.action.StepActionBase

import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.ContextOperable
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.library.job.model.JobMode
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionMode
import com.beltaro.common.library.job.model.JobType
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger

/**
 * Class JobUtils
 * contains helper methods for building Job from a ReadableMap
 */

class JobUtils {

  companion object {
    val TAG = JobUtils::class.java.simpleName

    /**
     * Returns null unless both names are present and performerName names a class that
     * reflectToObject can instantiate and that is a StepActionBase; weight defaults to 1 when the
     * key is absent.
     */
    private fun buildJobAction(actionParams: ReadableMap, actionIndex: Int): JobStepAction? {
      val actionName = actionParams.getString("actionName")
      val performerName = actionParams.getString("performerName")
      val weight = if (actionParams.hasKey("weight")) actionParams.getInt("weight") else 1
      if (actionName != null && performerName != null) {
        val reflectedObject = reflectToObject(performerName)
        val performer = reflectedObject as? StepActionBase
        if (performer != null) {
          return JobStepAction.Builder()
            .name(actionName)
            .index(actionIndex)
            .weight(weight)
            .performer(performer)
            .build()
        }
        CiscoLogger.logCore.logError(this::class.java.simpleName,
          "Job Action Performer Name not valid")
      }
      CiscoLogger.logCore.logError(this::class.java.simpleName,
        "Job Action name or Performer name not valid")
      return null
    }

    /**
     * Returns null unless stepName, siteId and deviceCluster.masterDeviceId are all present; a
     * missing deviceCluster map makes masterDeviceId null and so drops the step.
     */
    private fun buildJobStep(params: ReadableMap, stepIndex: Int): JobStep? {
      val siteId = params.getString("siteId")
      val stepName = params.getString("stepName")
      val deviceCluster = params.getMap("deviceCluster")
      val masterDeviceId = deviceCluster?.getString("masterDeviceId")
      val slaveDevices = deviceCluster?.getArray("slaveDevices")
      val actions = params.getArray("actions")
      val actionMode = params.getString("actionMode")
      val extrasJSON = params.getString("extrasJSON")
      var step: JobStep? = null
      if (stepName != null && masterDeviceId != null && siteId != null) {

        // Steps Actions
        val stepActions = ArrayList<JobStepAction>()

        if (actions != null) {
          var a = 0
          val numActions = actions.size()
          while (a < numActions) {
            val actionParams = actions.getMap(a)
            // Invalid actions are skipped but indexes keep their list position, so if action 0 is
            // invalid the first kept action has index 1.
            val action = buildJobAction(actionParams, a)
            action?.let {
              stepActions.add(it)
            }
            a += 1
          }
        }

        // Slave Devices
        val stepSlaveDevices = ArrayList<String>()
        var i = 0
        slaveDevices?.apply {
          while (i < size()) {
            val slaveDevice = getString(i)
            stepSlaveDevices.add(slaveDevice)
            i += 1
          }
        }

        // With no actionMode in the map, the step falls back to JobStepActionMode.SERIAL below.
        val optionalJobStepActionMode = if (actionMode != null) JobStepActionMode(actionMode) else null

        step = JobStep.Builder()
          .name(stepName)
          .index(stepIndex)
          .siteId(siteId)
          .actions(stepActions)
          .masterDeviceId(masterDeviceId)
          .slaveDevices(stepSlaveDevices)
          .actionMode(optionalJobStepActionMode ?: JobStepActionMode.SERIAL)
          .extrasJSON(extrasJSON)
          .build()
      }
      return step
    }

    private fun getStepByKey(steps: ArrayList<JobStep>, stepKey: String): JobStep? {
      var foundStep: JobStep? = null
      for (step in steps) {
        if (step.uniqueKey == stepKey) {
          foundStep = step
          break
        }
      }
      return foundStep
    }

    /**
     * When several steps share a name, the first one in list order is returned.
     */
    private fun getStepByName(steps: ArrayList<JobStep>, stepName: String): JobStep? {
      var foundStep: JobStep? = null
      for (step in steps) {
        if (step.name == stepName) {
          foundStep = step
          break
        }
      }
      return foundStep
    }

    /**
     * Dependencies arrive as step names but are keyed here by each step's uniqueKey; names that
     * match no built step are dropped, and the step's dependencies list is replaced, not extended.
     */
    private fun setupStepDependencies(dependenciesMap: Map<String, ReadableArray>,
      steps: ArrayList<JobStep>) {
      if (dependenciesMap.isNotEmpty()) {
        for ((key, value) in dependenciesMap) {
          val currentStep = getStepByKey(steps, key)
          val stepDependencies = ArrayList<JobStep>()

          for (i in 0 until value.size()) {
            val dependencyStepName = value.getString(i)
            val step = getStepByName(steps, dependencyStepName)
            step?.apply {
              stepDependencies.add(step)
            }
          }

          currentStep?.apply {
            dependencies = stepDependencies
          }
        }
      }
    }

    /**
     * Dependencies are resolved only after the loop has built every step, so a step may depend on
     * one listed after it in the input.
     */
    private fun setupSteps(stepList: ReadableArray?): ArrayList<JobStep> {
      val steps = ArrayList<JobStep>()
      val stepsHashMap = mutableMapOf<String, ReadableArray>()

      if (stepList != null) {
        var i = 0
        val stepCount = stepList.size()
        while (i < stepCount) {
          val stepParams = stepList.getMap(i)
          // The step index is the position in the input list, so skipped steps leave gaps in the
          // indexes.
          val step = buildJobStep(stepParams, i)
          step?.apply {

            // Save step dependency keys for later
            val stepDependencies = stepParams.getArray("dependencies")
            // Only steps with a non-empty dependencies array are recorded for later resolution.
            if (stepDependencies != null && stepDependencies.size() != 0) {
              stepsHashMap[this.uniqueKey] = stepDependencies
            }

            steps.add(this)
          }
          i += 1
        }
      }

      // Resolve dependencies
      setupStepDependencies(stepsHashMap, steps)

      return steps
    }

    /**
     * Steps are built before jobName and siteId are checked, so a map lacking either still has its
     * steps built but returns null.
     */
    fun buildJob(params: ReadableMap): Job? {

      val siteId = params.getString("siteId")
      val jobName = params.getString("jobName")

      /**
       * This is the class name for the class that prepares the Job and its steps.
       */
      val jobPreparer = params.getString("jobPreparer")
      val jobCleanUp = params.getString("jobCleanUp")
      val estimatedMinutes = params.getInt("estimatedMinutes")

      // Params
      val jobParams: ReadableMap? = params.getMap("initJobContextParams")

      val isConcurrent = params.getBoolean("isConcurrent")
      val jobTypeText = params.getString("jobType")
      val autoRun = params.getBoolean("autoRun")
      val stepList = params.getArray("steps")

      val steps = setupSteps(stepList)

      CiscoLogger.logCore.logInfo(this::class.java.simpleName, "build job with steps:${steps.size} $jobName")
      val jobMode = if (isConcurrent) JobMode.CONCURRENT else JobMode.SERIAL
      // A missing jobType falls back to JobType.USER.
      val jobType = (if (jobTypeText != null) JobType(jobTypeText) else null) ?: JobType.USER

      // Only String values of initJobContextParams reach the job data, so {"a":"x","b":2} gives
      // {"a":"x"}.
      val context = HashMap<String, String>()
      jobParams?.let {
        val hashMap = it.toHashMap()
        hashMap?.let {
          for ((key, value) in hashMap) {
            if(value is String){
              context[key] = value
            }
          }
        }
      }
      return if (jobName != null && siteId != null) {

        // Missing preparer or clean-up class names become empty strings.
        Job.Builder()
          .name(jobName)
          .preparerClassName(jobPreparer ?: "")
          .cleanUpClassName(jobCleanUp ?: "")
          .siteId(siteId)
          .mode(jobMode)
          .type(jobType)
          .steps(steps)
          .autoRun(autoRun)
          .data(context)
          .estimatedTimeInMinutes(estimatedMinutes)
          .build()

      } else {
        null
      }
    }

    /**
     * @desc compare two job instances to check if they are the same job
     */
    fun isSameJob(thisJob: Job?, thatJob: Job?): Boolean {

      // Stays false when either job is null.
      var same = false

      if(thisJob != null && thatJob != null){
        // The do-while(false) block labelled check works as an early-exit block: each break leaves
        // same false unless it was set just before.
        check@ do {
          if (thisJob.keyWithoutUUID != thatJob.keyWithoutUUID) {
            break
          }

          // if the job instance are the same, the store key should match too
          if (thisJob.storeKey == thatJob.storeKey) {
            same = true
            break
          }

          // this test isn't strict: it should only be used to discover a job instance,
          // not to identify one.
          if (!thisJob.isSuccess && thatJob.isSuccess ||
            (thisJob.isSuccess && !thatJob.isSuccess)
          ) {
            // if mismatch success status its definitely not same job type
            break
          }

          // next compare the job steps
          // are the steps of both the same?
          for (step1 in thisJob.steps) {
            // The match is one-way: every step of thisJob must match some step of thatJob, but
            // extra steps in thatJob are allowed, so a job with steps [A] against one with [A, B]
            // counts as the same.
            var hasStep = false
            for (step2 in thatJob.steps) {
              if (step1.isSameStep(step2)) {
                hasStep = true
              }
            }
            if (hasStep == false) {
              // if step does not match steps of other job then we break
              // we do not consider these jobs as same
              break@check
            }
          }

          // Reached only when the keys without UUID match, the success states agree and every step
          // found a match.
          same = true

        } while (false)
      }


      return same
    }

    /**
     * Stricter than isSameJob: only the store keys are compared.
     */
    fun isStrictEquals(thisJob: Job, thatJob: Job): Boolean {
      return thisJob.storeKey == thatJob.storeKey
    }

    /**
     * Records "false" under ContextKey.isDeviceRebooting and saves the job so the flag persists;
     * markStartDeviceRebooting writes "true" the same way.
     */
    fun markEndDeviceRebooting(job: Job) {
      CiscoLogger.logCore.logInfo(this::class.java.simpleName, "markEndDeviceRebooting ${job.id}")
      job.context.add("false", ContextKey.isDeviceRebooting)
      job.save()
    }

    fun markStartDeviceRebooting(job: Job) {
      CiscoLogger.logCore.logInfo(this::class.java.simpleName, "markStartDeviceRebooting ${job.id}")
      job.context.add("true", ContextKey.isDeviceRebooting)
      job.save()
    }


    /*
    * Utility to convert Class name to Object
    * */
    fun reflectToObject(fullClassName: String): Any? {
      // Needs a public no-argument constructor; any Exception, such as an unknown class or a
      // missing constructor, is logged and gives null.
      return try {
        val className = Class.forName(fullClassName)
        val obj: Any = className.getConstructor().newInstance()
        Log.d(TAG, "reflectToObject $fullClassName to $obj")
        obj
      } catch (e: Exception) {
        CiscoLogger.logCore.logError(this.javaClass.simpleName, "error:${e.localizedMessage}")
        null
      }
    }

  }
}
