/*
 * Defines a persisted job made of ordered steps, and a builder that assembles it and gives it a
 * generated id. Status, type and mode are held as exposed raw strings; typed properties convert
 * them, so only @Expose fields survive the Gson output used by toString. The preparer and cleaner
 * objects are rebuilt by reflection from stored class names. updateProgress rolls step progress
 * into one weighted total and can move the job to a final status. Mutating methods are
 * synchronized on the job and hand persistence and teardown to JobManager.
 */
package com.beltaro.common.library.job.model

import com.beltaro.common.library.job.JobManager
import com.beltaro.common.library.job.utility.JobUtils
import com.beltaro.common.utility.json.GsonUtils
import com.google.gson.annotations.Expose
import com.dravifen.CiscoLogger
import app.jobstep.JobCleaner
import app.jobstep.JobPreparer
import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID

class Job private constructor() {

    @Expose var siteId: String = ""

    /**
     * Reads fall back to IDLE when the stored raw string does not map to a JobStatus; every write
     * is logged with the job name before the raw value is replaced.
     */
    var status: JobStatus
        get() = JobStatus(this.statusValue) ?: JobStatus.IDLE
        set(value) {
            CiscoLogger.logDebug(Job::class.java.simpleName, "[${name}] set job status: $value")
            this.statusValue = value.rawValue
        }
    /**
     * The persisted form of status; the typed property above is computed from it on each access.
     */
    @Expose
    var statusValue: String = JobStatus.IDLE.rawValue

    var type: JobType
        get() = JobType(this.typeValue) ?: JobType.USER
        set(value) {
            this.typeValue = value.rawValue
        }
    @Expose
    var typeValue: String = "USER"

    /**
     * An unmapped modeValue reads as SERIAL, while a job whose mode was never set keeps the raw
     * CONCURRENT default below.
     */
    var mode: JobMode
        get() = JobMode(this.modeValue) ?: JobMode.SERIAL
        set(value) {
            this.modeValue = value.rawValue
        }
    @Expose
    var modeValue: String = JobMode.CONCURRENT.rawValue

    @Expose var name: String = ""
    @Expose var id: String = ""
    @Expose var steps: ArrayList<JobStep> = arrayListOf()
    @Expose var estimatedTimeInMinutes: Int = 0
    @Expose var completedTime: Long = 0
    @Expose var priority: Int = 0
    @Expose var pushToTopTime: Long = 0


    /**
     * Both keys are the generated id, so they stay empty until Builder.build runs.
     */
    val storeKey: String
        get() = id

    val uniqueKey: String
        get() = id
    @Expose
    var preparerClassName: String = ""
    /**
     * Resolves lazily: a cached instance wins, otherwise the class is created by reflection from
     * preparerClassName. The result is cached only when the cast succeeds, so an unresolvable name
     * is retried and returns null on every read.
     */
    var preparer: JobPreparer?
        get() = _preparer ?: run {
            if (preparerClassName.isEmpty()) {
                CiscoLogger.logError(Job::class.java.simpleName, "preparerClassName is empty for job $name")
                return null
            }
            val preparer = JobUtils.reflectToObject(preparerClassName) as? JobPreparer
            if (preparer != null) this._preparer = preparer
            return preparer
        }
        set(value) {
            _preparer = value
            preparerClassName = if (value == null) "" else value.fullClassName.toString()
        }
    @Expose
    var cleanUpClassName: String = ""
    /**
     * Same lazy reflective lookup and caching rule as preparer, driven by cleanUpClassName.
     */
    var cleanUp: JobCleaner?
        get() = _cleanUp ?: run {
            if (cleanUpClassName.isEmpty()) {
                CiscoLogger.logError(Job::class.java.simpleName, "cleanUpClassName is empty for job $name")
                return null
            }
            val cleaner = JobUtils.reflectToObject(cleanUpClassName) as? JobCleaner
            if (cleaner != null) this._cleanUp = cleaner
            return cleaner
        }
        set(value) {
            _cleanUp = value
            cleanUpClassName = if (value == null) "" else value.fullClassName.toString()
        }

    @Expose var context = JobContext()

    @Expose var _progress: JobProgress? = null
    /**
     * The first read builds the aggregate through initProgress, so callers get a populated object
     * without an explicit init call.
     */
    val progress: JobProgress?
        get() =_progress ?: run {
            initProgress()
            _progress
        }

    private var _preparer: JobPreparer? = null
    private var _cleanUp: JobCleaner? = null

    @Expose var autoRun: Boolean = false
    @Expose var canSkipErrors: Boolean = false

    val briefInfo: String
        get() = "$id,$statusValue,steps:${steps.size} completedTime:${completedTime} preparer:${preparerClassName}"

    val isUserJob: Boolean
        get() = this.type == JobType.USER

    /**
     * A step with a running action takes priority; otherwise the first step that ended with an
     * error is reported, and null means neither exists.
     */
    val currentStep: JobStep?
        get() = runningStep ?: run {
            steps.find { it.status == JobStepStatus.COMPLETED_WITH_ERROR }
        }

    val runningStep: JobStep?
        get() = steps.find { it.runningAction != null }

    val isRunning: Boolean
        get() = this.runningStep != null

    val isSuccess: Boolean
        get() = this.status == JobStatus.COMPLETED_SUCCESSFULLY
    val isFailed: Boolean
        get() = this.status == JobStatus.COMPLETED_WITH_ERROR

    /**
     * Steps without a device cluster are ignored, so a job with no clustered steps, or no steps at
     * all, returns true. Any cluster with secondary devices, or with a different master id, makes
     * the result false.
     */
    fun isOnlyThisDeviceInJob(deviceId: String): Boolean {
        var only = true
        for (step in steps) {
            if (step.deviceCluster != null) {
                if (step.deviceCluster!!.slaveDevices.isNotEmpty() || step.deviceCluster!!.masterDeviceId != deviceId) {
                    only = false
                }
            }
        }
        return only
    }

    /**
     * True when any step's cluster lists the device; null clusters and null device lists count as
     * not containing it.
     */
    fun containsDeviceInJob(deviceId: String): Boolean {
        var contains = false
        for (step in steps) {
            if (step.deviceCluster != null) {
                if (step.deviceCluster!!.deviceList != null) {
                    if (step.deviceCluster!!.deviceList!!.contains(deviceId)) {
                        contains = true
                    }
                }
            }
        }
        return contains
    }

    val hasOnlyOneStep: Boolean
        get() = steps.size == 1

    /**
     * Drops only the last underscore-separated segment. For an id "Job_User_s1_Backup_<uuid>" it
     * gives "Job_User_s1_Backup", since the UUID text has hyphens but no underscores. An empty id
     * splits to one empty segment, so the result is empty and removeLast does not fail.
     */
    val keyWithoutUUID: String
        get() {
            val ids = arrayListOf<String>()
            ids.addAll(this.id.split("_"))
            ids.removeLast()
            val keyWithoutUUID = ids.joinToString("_")
            return keyWithoutUUID
        }

    @Synchronized
    fun clear() {
        // Stops the job before clearing it; when JobManager.instance is null, neither call runs.
        CiscoLogger.logInfo(Job::class.java.simpleName, "clearJob ${name} ${briefInfo}")
        JobManager.instance?.stopJob(this)
        JobManager.instance?.clearJob(this)
    }

    @Synchronized
    fun save() {
        CiscoLogger.logInfo(Job::class.java.simpleName, "saveJob ${name} ${briefInfo}")
        JobManager.instance?.saveJob(this)
    }

    /**
     * Logging only: dumps the aggregate, each step's device progress and each action's status.
     */
    private fun printProgress(progress: JobProgress) {
        CiscoLogger.logDebug(Job::class.java.simpleName, "[${this.name}] Print Progress Total: ${progress.progress}")
        for ((stepUniqueKey, stepProgress) in progress.stepProgress) {
            CiscoLogger.logDebug(Job::class.java.simpleName, "[${this.name}] Print Progress Current Action: ${stepProgress.currentAction}")
            for (deviceProgress in stepProgress.deviceProgress) {
                CiscoLogger.logDebug(Job::class.java.simpleName, "[${this.name}] Print Progress Step: $stepUniqueKey ${deviceProgress.deviceId} ${deviceProgress.progress}%")
            }
        }
        for (step in steps) {
            CiscoLogger.logDebug(Job::class.java.simpleName, "${step.name} ${step.progress?.progress}")
            for (action in step.actions) {
                CiscoLogger.logDebug(Job::class.java.simpleName, "${step.name} ${action.name} ${action.status}")
            }
        }
    }

    @Synchronized
    fun updateProgress() {
        CiscoLogger.logDebug(Job::class.java.simpleName, this.name + " updateProgress")
        var completedStepCount = 0
        var failedStepCount = 0
        val totalProgress = progress
        if (totalProgress != null) {
            totalProgress.jobId = this.id
            var totalWeight = 0
            var totalStepProgress : Float = 0f
            // Starts the finished counters at zero; they are raised only as successful steps with
            // progress are found below.
            totalProgress.finishedSteps = completedStepCount
            totalProgress.finishedWeight = 0
            totalProgress.stepProgress.clear()
            for (step in steps) {
                // Each step recomputes its own progress first, so the totals below use fresh
                // values.
                step.updateProgress()
                step.progress?.let {totalProgress.stepProgress[step.uniqueKey] = step.progress!! }
                if (step.isSuccess && step.progress != null) {
                    totalProgress.finishedWeight += step.progress!!.finishedWeight
                    completedStepCount += 1
                    totalProgress.finishedSteps = completedStepCount
                }

                if (step.isFailed) {
                    failedStepCount += 1
                }

                totalWeight += step.weight
                // Weighted sum. Steps of weight 1 and 3 at 100 and 50 give 100*1 + 50*3 = 250, and
                // dividing by a total weight of 4 below gives 62.5.
                totalStepProgress += (step.progress?.progress ?: 0f) * step.weight
                CiscoLogger.logDebug(Job::class.java.simpleName, this.name + " updateProgress totalProgress " + totalStepProgress + " stepProgress: " + step.progress?.progress )
            }

            // Error status is set only when every step has finished, either successfully or with
            // an error, and at least one failed; steps still pending keep the job out of this
            // branch.
            if (failedStepCount > 0 && (completedStepCount + failedStepCount) == steps.size) {
                this.status = JobStatus.COMPLETED_WITH_ERROR
                CiscoLogger.logDebug(Job::class.java.simpleName, this.name + " updateProgress set job status to completedWithError ")
            }

            // With zero total weight the previous progress value is kept rather than dividing by
            // zero.
            if (totalWeight != 0) {
                totalProgress.progress = totalStepProgress / totalWeight
                CiscoLogger.logDebug(Job::class.java.simpleName, this.name + " updateProgress totalProgress totalProgress")
            }


            // Exact float comparison with 100. Weights 1 and 3 with both steps at 100 give 400/4 =
            // 100 exactly. Every step must also report success, so full progress alone is not
            // enough.
            if (totalProgress.progress == 100f && this.isJobWellDone) {
                this.status = JobStatus.COMPLETED_SUCCESSFULLY
                CiscoLogger.logDebug(Job::class.java.simpleName, this.name + " updateProgress set job status to completedSuccessfully")
            }
            printProgress(totalProgress)
        }
        CiscoLogger.logDebug(Job::class.java.simpleName, this.name + " updateProgress current status " + this.status)
    }

    fun getStepByName(stepName: String): JobStep? {
        return steps.find{ it.name == stepName}
    }

    @Synchronized
    fun initProgress() {
        if(_progress != null){
            return
        }
        val totalProgress = JobProgress()
        var totalSteps = 0
        var totalWeight = 0
        for (step in steps) {
            step.initProgress()
            // Steps whose progress stays null after init are left out of both the step count and
            // the weight.
            step.progress?.let {
                totalProgress.stepProgress[step.uniqueKey] = it;
                totalSteps += 1;
                totalWeight += it.totalWeight;
            }
        }
        totalProgress.jobId = this.id;
        totalProgress.totalSteps = totalSteps;
        totalProgress.finishedSteps = 0;
        totalProgress.totalWeight = totalWeight;
        totalProgress.finishedWeight = 0;
        totalProgress.progress = 0f;
        _progress = totalProgress;
    }

    @Synchronized
    fun skipFailedActions(skipStep: Boolean = false) {
        CiscoLogger.logDebug(Job::class.java.simpleName, this.name + " skipFailedActions skipStep:" + skipStep)
        val skippedSteps: MutableList<JobStep> = mutableListOf()
        var isAllSuccess = true
        for (step in steps) {
            val skippedStep = step.skipFailedActions()
            if (skippedStep) {
                skippedSteps.add(step)
            }
            if (step.status != JobStepStatus.COMPLETED_SUCCESSFULLY) {
                isAllSuccess = false
            }
        }
        // With skipStep set, each skipped step and its direct dependents are removed. Dependents
        // are found only by a direct entry in their dependencies list, so a step that depends on a
        // dependent is kept.
        if (skipStep) {
            for (step in skippedSteps) {
                var relatedSteps: MutableList<JobStep> = mutableListOf()
                // steps that depend on the skipped step are removed along with it
                for (candidate in steps) {
                    if (candidate.dependencies.contains(step)) {
                        relatedSteps.add(candidate)
                    }
                }

                // This loop variable shadows the skipped step; each dependent's action performers
                // are told the action was skipped before the step is removed.
                for (step in relatedSteps) {
                    for (action in step.actions) {
                        action.performer?.onActionSkipped(action)
                    }
                    CiscoLogger.logDebug(Job::class.java.simpleName, this.name + " remove related skipStep:" + step.name)
                    steps.remove(step)
                }
            }

            steps.removeAll(skippedSteps)
        }

        // isAllSuccess reflects statuses before removal, while isJobWellDone is checked after
        // removal. So dropping the non-successful steps can still complete the job.
        if (isAllSuccess || this.isJobWellDone) {
            status = JobStatus.COMPLETED_SUCCESSFULLY
            markCompletedTime()
        }

        this.save()
    }

    @Synchronized
    fun clearErrorsWhenRestored(): JobStepAction? {
        CiscoLogger.logDebug(Job::class.java.simpleName, "[${this.name}] clearErrorsWhenRestored")
        var error_action: JobStepAction? = null
        for (step in steps) {
            for (action in step.actions) {
                action.error = null
                if (action.status == JobStepActionStatus.COMPLETED_WITH_ERROR || action.status == JobStepActionStatus.IN_PROGRESS) {
                    action.status = JobStepActionStatus.IDLE
                    error_action = action
                }
            }
            step.performer?.reset()
            if (step.status == JobStepStatus.COMPLETED_WITH_ERROR) {
                step.status = JobStepStatus.IDLE
            }
        }
        return error_action
    }

    @Synchronized
    fun resetInProgressStatus() {
        CiscoLogger.logDebug(Job::class.java.simpleName, "[${this.name}] resetInProgressStatus if job inProgress")
        var needSave = false
        if (this.status == JobStatus.IN_PROGRESS) {
            this.status = JobStatus.IDLE
            needSave = true
        }

        for (step in steps) {
            CiscoLogger.logDebug(Job::class.java.simpleName, "[${this.name}] resetInProgressStatus step " + step.name + " step.status")
            if (step.status == JobStepStatus.IN_PROGRESS) {
                step.status = JobStepStatus.IDLE
                needSave = true
            }
            for (action in step.actions) {
                CiscoLogger.logDebug(Job::class.java.simpleName, "[${this.name}] resetInProgressStatus action ${action.name} ${action.status}")
                if (action.status == JobStepActionStatus.IN_PROGRESS) {
                    CiscoLogger.logDebug(Job::class.java.simpleName, "[${this.name}] resetInProgressStatus actionn change to idle ${action.name} ${action.status}")
                    action.status = JobStepActionStatus.IDLE
                    needSave = true
                }
            }
        }
        if (needSave) {
            this.save()
        }
    }

    override fun toString(): String {
        // Only @Expose fields are written, so the cached preparer and cleaner objects and the
        // typed status properties do not appear.
        val output: String = GsonUtils.gson(true, excludeWithoutExpose = true).toJson(this)
        return output
    }

    fun pushToTop() {
        // Stored in milliseconds, unlike completedTime below.
        pushToTopTime = Date().time
        this.save()
    }

    fun markCompletedTime() {
        // Stored in seconds: a clock of 1700000000123 ms is saved as 1700000000.
        completedTime = Date().time / 1000
    }

    /**
     * False while any action is still IDLE or IN_PROGRESS, whatever the outcome; true for a job
     * with no steps or no actions.
     */
    val isJobAllDone: Boolean
        get() {
            for (step in steps) {
                for (action in step.actions) {
                    if (action.status == JobStepActionStatus.IDLE || action.status == JobStepActionStatus.IN_PROGRESS) {
                        return false
                    }
                }
            }
            return true
        }

    val isJobAllStepSuccess: Boolean
        get() {
            for (step in steps) {
                if (step.status != JobStepStatus.COMPLETED_SUCCESSFULLY) {
                    return false
                }
            }
            return true
        }

    // to check if the final successful state
    val isJobWellDone: Boolean
        get() {
            for (step in steps) {
                if (step.status != JobStepStatus.COMPLETED_SUCCESSFULLY) {
                    return false
                }
            }
            return true
        }

    @Synchronized
    fun addToContext(key: ContextKey, value: String): Job{
        context.data[key.key] = value
        return this
    }

    @Synchronized
    fun addToContext(rawKey: String, value: String): Job {
        context.data[rawKey] = value
        return this
    }

    /**
     * Wraps a single Job instance, so calling build again on the same builder re-stamps and
     * returns that same object.
     */
    class Builder {
        private var job: Job = Job()

        fun preparerClassName(preparerName: String): Builder {
            job.preparerClassName = preparerName
            return this
        }

        fun cleanUpClassName(cleanUpName: String): Builder {
            job.cleanUpClassName = cleanUpName
            return this
        }

        fun autoRun(autoRun: Boolean): Builder {
            job.autoRun = autoRun
            return this
        }

        fun canSkipErrors(canSkipErrors: Boolean): Builder {
            job.canSkipErrors = canSkipErrors
            return this
        }

        fun estimatedTimeInMinutes(estimatedTimeInMinutes: Int): Builder {
            job.estimatedTimeInMinutes = estimatedTimeInMinutes
            return this
        }

        fun mergeDicToContext(dic: HashMap<String, String>): Builder {
            return this
        }

        fun name(name: String): Builder {
            job.name = name
            return this
        }

        fun siteId(siteId: String): Builder {
            job.siteId = siteId
            return this
        }

        /**
         * Replaces any steps added earlier and gives each one a weak back-reference to the job
         * being built.
         */
        fun steps(steps: ArrayList<JobStep>): Builder {
            job.steps.clear()
            for (step in steps) {
                step.job = WeakReference(job)
                job.steps.add(step)
            }
            return this
        }


        /**
         * Replaces the whole context map instead of merging, so entries added earlier through
         * addToContext are lost.
         */
        fun data(data: HashMap<String, String>): Builder {
            this.job.context.data = data
            return this
        }

        /**
         * Appends after existing steps; the weak back-reference keeps steps from holding the job
         * alive.
         */
        fun addStep(step: JobStep): Builder {
            step.job = WeakReference(job)
            job.steps.add(step)
            return this
        }

        fun addToContext(value: String, key: ContextKey): Builder {
            job.context.data[key.key] = value
            return this
        }

        fun mode(mode: JobMode): Builder {
            job.mode = mode
            return this
        }

        fun type(type: JobType): Builder {
            job.type = type
            return this
        }

        /**
         * The id is built from category, site, name and a random UUID, so type must be set before
         * build. With type USER, an empty site and name "Backup", the id is
         * "Job_User__Backup_<uuid>". The setup callback runs after the id is assigned, so changes
         * it makes to type or name do not change the id.
         */
        fun build(setup: ((Job) -> Unit)? = null): Job {
            val jobSiteId = if (job.siteId.isNotEmpty()) job.siteId else ""
            val jobCategory = if (job.isUserJob ) "Job_User_" else "Job_System_"
            val jobUUID = "${UUID.randomUUID()}"
            job.id = "$jobCategory${jobSiteId}_${job.name}_$jobUUID"
            CiscoLogger.logDebug(Builder::class.java.simpleName,"[${job.name}] Job Created: ${job.id}")
            if (setup != null) {
                setup(job)
            }
            return job
        }
    }

}
