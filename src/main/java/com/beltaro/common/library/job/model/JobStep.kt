/*
 * Models one step of a job: an ordered list of actions run serially or in parallel, optionally
 * over a master device plus slave devices, with dependencies on other steps, a context and a
 * status. Steps are made through the nested Builder, whose build call adds a default performer and
 * derives the step id and every action id from index, site, name and device list, so those values
 * must be set before build. Status, action mode and performer are kept as raw values or a class
 * name in the Expose-marked fields and turned back into objects on read. Progress is created
 * lazily from action weights and recomputed per device by updateProgress, and save hands off to
 * the owning job through a weak reference.
 */
package com.beltaro.common.library.job.model

import app.action.JobStepPerformer
import com.beltaro.common.library.job.utility.JobUtils
import com.beltaro.common.utility.json.GsonUtils
import com.google.gson.annotations.Expose
import com.dravifen.CiscoLogger as Logger
import java.lang.ref.WeakReference

/**
 * The constructor is private, so steps in this file come only from Builder.build, which is where
 * ids get assigned.
 */
class JobStep private constructor() {

    class Builder {
        /**
         * Every setter mutates this one instance and build returns it, so calling setters on the
         * same Builder after build keeps changing the step already returned.
         */
        private var jobStep = JobStep()

        /**
         * Stored under the key's string form; a second value for the same key overwrites the
         * first.
         */
        fun addToContext(value: String, key: ContextKey): Builder {
            jobStep.context.data[key.key] = value
            return this
        }

        fun mergeDicToContext(dic: HashMap<String, String>): Builder {
            return this
        }

        fun addAction(action: JobStepAction): Builder {
            // A weak back-reference, so the action's link to its step does not by itself keep the
            // step reachable.
            action.jobStep = WeakReference(jobStep)
            jobStep.actions.add(action)
            return this
        }

        fun actions(actions: ArrayList<JobStepAction>): Builder {
            // Replaces rather than appends: actions added earlier are dropped, and each new action
            // is pointed back at this step.
            jobStep.actions.clear()
            for (a: JobStepAction in actions) {
                a.jobStep = WeakReference(jobStep)
                jobStep.actions.add(a)
            }
            return this
        }

        fun index(index: Int): Builder {
            jobStep.index = index
            return this
        }

        fun name(name: String): Builder {
            jobStep.name = name
            return this
        }

        fun siteId(siteId: String): Builder {
            jobStep.siteId = siteId
            return this
        }

        fun actionMode(actionMode: JobStepActionMode): Builder {
            jobStep.actionMode = actionMode
            return this
        }

        fun weight(weight: Int): Builder {
            jobStep.weight = weight
            return this
        }

        fun dependency(steps: ArrayList<JobStep>): Builder {
            // Appends to any existing dependencies; passing the same step twice adds it twice.
            for (dep: JobStep in steps) {
                jobStep.dependencies.add(dep)
            }
            return this
        }

        fun extrasJSON(extrasJSON: String?): Builder {
            jobStep.context.extrasJSON = extrasJSON
            return this
        }

        fun performer(performer: JobStepPerformer?): Builder {
            jobStep.performer = performer
            return this
        }

        fun deviceCluster(deviceCluster: DeviceCluster): Builder {
            jobStep.deviceCluster = deviceCluster
            return this
        }

        fun masterDeviceId(masterDeviceId: String): Builder {
            // Creates an empty cluster on demand, so the master and slave setters work in either
            // order without calling deviceCluster first.
            if (jobStep.deviceCluster == null) {
                jobStep.deviceCluster = DeviceCluster()
            }
            jobStep.deviceCluster?.masterDeviceId = masterDeviceId
            return this
        }

        fun slaveDevices(deviceList: ArrayList<String>): Builder {
            if (jobStep.deviceCluster == null) {
                jobStep.deviceCluster = DeviceCluster()
            }
            // Replaces the slave entries instead of adding to them.
            jobStep.deviceCluster?.slaveDevices?.clear()
            jobStep.deviceCluster?.slaveDevices?.addAll(deviceList)
            return this
        }

        fun build(): JobStep {
            // Ensures a performer exists; going through the performer setter also records its
            // class name for later recreation.
            if (this.jobStep.performer == null) {
                this.jobStep.performer = JobStepPerformer()
            }

            val stepName = this.jobStep.name
            val deviceCluster = this.jobStep.deviceCluster
            // Sorting makes the id independent of device order. Example: index 2, site s1, name
            // Copy and devices b, a give 2_JobStep_s1_Copy_a_b. With no cluster the value is null
            // and the id ends in _null.
            val deviceListInString =
                deviceCluster?.deviceList?.sortedBy { it }?.joinToString("_")
            this.jobStep.id =
                "${this.jobStep.index}_JobStep_${this.jobStep.siteId}_${stepName}_${deviceListInString}"
            // Action ids embed the step id, so changing index, site, name or devices after build
            // leaves the stored ids out of date.
            for (action in this.jobStep.actions) {
                action.id = "${action.index}_JobAction_${this.jobStep.id}_${action.name}"
            }
            return this.jobStep
        }
    }

    @Expose
    var name: String = ""
    @Expose
    var index: Int = 1
    @Expose
    var siteId: String = ""
    @Expose
    var actions = ArrayList<JobStepAction>()
    @Expose
    var dependencies = ArrayList<JobStep>()
    @Expose
    var context: JobStepContext = JobStepContext()
    @Expose
    var weight: Int = 1
    @Expose
    var deviceCluster: DeviceCluster? = null
    @Expose
    var id: String = ""

    @Expose // save current performer class name
    var performerClassName: String = ""

    /**
     * Not exposed, so it is not serialized, and save does nothing until a job is attached here.
     */
    var job: WeakReference<Job>? = null

    /**
     * Backing field for performer; only performerClassName is exposed.
     */
    private var _performer: JobStepPerformer? = null


    @Expose
    var statusValue = JobStepStatus.IDLE.rawValue

    /**
     * Unknown raw values read back as IDLE rather than failing.
     */
    var status: JobStepStatus
        get() = JobStepStatus(statusValue) ?: JobStepStatus.IDLE
        set(value) {
            statusValue = value.rawValue
        }

    @Expose
    var modeValue: String = JobStepActionMode.SERIAL.rawValue

    /**
     * Unknown raw values read back as SERIAL.
     */
    var actionMode: JobStepActionMode
        get() {
            return JobStepActionMode(modeValue) ?: JobStepActionMode.SERIAL
        }
        set(value) {
            modeValue = value.rawValue
        }

    /**
     * Exposed so saved progress is kept; the progress getter creates it on first read.
     */
    @Expose
    var _progress: JobStepProgress? = null

    val progress: JobStepProgress? get() {
        if (_progress == null) {
            this.initProgress()
        }
        return _progress
    }

    private val currentActionName: String
        get() {
            return this.currentAction?.name ?: ""
        }

    /**
     * The unique key for this JobStep.
     * Generate this key by just taking stepId.
     */
    val uniqueKey: String get() {
        return this.id
    }

    /**
     * True for a step without actions, since all holds on an empty list; the same is true of
     * isSuccessOrSkipped and isCompleted.
     */
    val isSuccess: Boolean get() {
        return this.actions.all {
            it.status == JobStepActionStatus.COMPLETED_SUCCESSFULLY
        }
    }

    val isSuccessOrSkipped: Boolean get() {
        return this.actions.all {
            it.status == JobStepActionStatus.COMPLETED_SUCCESSFULLY ||
                    it.status == JobStepActionStatus.SKIPPED_WITH_ERROR
        }
    }

    val hasOnlyOneDevice: Boolean get() {
        return this.deviceCluster?.deviceList?.count() == 1
    }

    /**
     * Uses only the first action whose isFailed is true; if that action carries no error, the step
     * does not count as failed.
     */
    val isFailed: Boolean get() {
        return error != null
    }

    /**
     * To indicate wether this job step is the done or there's still pending actoins.
     *
     * @return  true if every action is done no matter it got error or not, otherwise return false
     */
    val isCompleted: Boolean get() {
        return this.actions.all {
            it.status == JobStepActionStatus.COMPLETED_SUCCESSFULLY ||
                    it.status == JobStepActionStatus.COMPLETED_WITH_ERROR ||
                    it.status == JobStepActionStatus.SKIPPED_WITH_ERROR
        }
    }

    val runningAction: JobStepAction?
        get() { return actions.find { it.status == JobStepActionStatus.IN_PROGRESS} }

    /**
     * An in-progress action wins at once; otherwise the action after the last successful one is
     * picked. Example: success, success, not started gives the third; success, error, not started
     * gives the second. When all actions succeeded, including when there are none, the result is
     * null.
     */
    val currentAction: JobStepAction?
        get() {
            // Return first action when all actions are in status uninitialized (wait to run)
            var result: JobStepAction? = this.actions.firstOrNull()
            if (this.isSuccess) {
                return null
            }
            for (action in this.actions.withIndex()) {
                if (action.value.status == JobStepActionStatus.IN_PROGRESS) {
                    result = action.value
                    break
                }
                if (action.value.status == JobStepActionStatus.COMPLETED_SUCCESSFULLY &&
                    action.index < this.actions.size - 1) {
                    result = this.actions[action.index + 1]
                }
            }
            return result
        }

    val error: Exception? get() {
        return this.failedAction?.error
    }

    val failedAction: JobStepAction? get() {
        return this.actions.firstOrNull { it.isFailed }
    }

    /**
     * Serial mode counts the whole device list as one result. Example: 3 devices and a failed
     * action give (0, 3), and an unfinished step with no failure gives (0, 0). Parallel mode
     * instead counts actions, not devices.
     */
    val devicesCountOfResult: Pair<Int, Int> get() {
        // First: success, second: failed
        if (this.actionMode == JobStepActionMode.SERIAL) {
            val totalCount = this.deviceCluster?.deviceList?.size ?: 0
            return if (this.isSuccess) {
                Pair(totalCount, 0)
            } else if (this.failedAction != null) {
                Pair(0, totalCount)
            } else {
                Pair(0, 0)
            }
        } else {
            // Actions are running in parrallel
            var totalSuccess = 0
            var totalFailed = 0
            for (action in this.actions) {
                if (action.error != null) {
                    totalFailed += 1
                }
                if (action.isSuccess) {
                    totalSuccess += 1
                }
            }
            return Pair(totalSuccess, totalFailed)
        }
    }

    /**
     * Master first, then slaves, each at 0. With no cluster the list is empty, and updateProgress
     * then leaves the step's progress value unchanged.
     */
    fun buildInitDeviceProgress(): ArrayList<DeviceProgressPair> {
        val deviceProgress = ArrayList<DeviceProgressPair>()
        if (this.deviceCluster != null) {
            val deviceCluster = this.deviceCluster!!
            val masterDeviceId = deviceCluster.masterDeviceId
            val slaveDeviceList = deviceCluster.slaveDevices
            deviceProgress.add(DeviceProgressPair(masterDeviceId, 0f))
            for (deviceId in slaveDeviceList) {
                deviceProgress.add(
                    DeviceProgressPair(deviceId, 0f)
                )
            }
        }
        return deviceProgress
    }

    // Resolved lazily from performerClassName when not set directly.
    var performer: JobStepPerformer?
        get() {
            // A cached performer is returned first; otherwise one is created by reflection from
            // the stored class name, given a weak reference to this step and cached.
            if (this._performer != null) {
                return this._performer
            }
            if (this.performerClassName.isEmpty()) {
                return null
            }

            val obj: Any? = JobUtils.reflectToObject(this.performerClassName)
            if (obj is JobStepPerformer) {
                this._performer = obj
                this._performer?.stepRef = WeakReference(this)
                return this._performer
            }
            // No caching on this path, so the reflection is retried on the next read.
            return null
        }
        set (value) {
            this._performer = value
            // Clearing the performer also clears the class name, so it will not be recreated.
            this.performerClassName = value?.getClassName() ?: ""
        }


    // Calling initProgress multiple time with no change, it doesn't hurt
    fun initProgress() {
        // Later calls keep the existing progress, even if actions or devices changed since it was
        // made.
        if (this._progress != null) {
            return
        }

        var totalWeight = 0
        for (action in actions) {
            // Each action's own progress is set up too, because updateProgress reads per-device
            // values from it.
            action.initProgress()
            totalWeight += action.weight
        }

        val progress = JobStepProgress()
        progress.totalActions = actions.size
        progress.finishedActions = 0
        progress.totalWeight = totalWeight
        progress.finishedWeight = 0
        progress.progress = 0f
        progress.deviceProgress = this.buildInitDeviceProgress()

        this._progress = progress
    }

    fun updateProgress() {
        // Only successful actions count toward finished actions and weight; failed ones add
        // nothing.
        var finishedActions = 0
        var finishedWeight = 0

        for (action in this.actions) {
            if (action.isSuccess) {
                finishedActions++
                finishedWeight += action.weight
            } else if (action.isFailed) {
                // Failed actions add nothing to the finished counts.
            }
            val debugAction =
                "${this.name} ${action.name} updateProgress ${GsonUtils.gson(true, excludeWithoutExpose = true).toJson(action)}"
            Logger.logDebug(
                JobStep::class.java.simpleName,
                debugAction,
            )
        }

        // Reading progress creates it if missing, so this works before initProgress. The device
        // list comes from that first creation and is not rebuilt.
        val progress = this.progress
        if (progress != null) {
            progress.currentAction = this.currentActionName
            progress.finishedActions = finishedActions
            progress.finishedWeight = finishedWeight

            var sumProcess = 0f
            var listDevice = progress.deviceProgress

            for (pair in listDevice) {
                val deviceId = pair.deviceId
                var deviceActionProgress = 0f
                for (action in this.actions) {
                    var currentActivated = action.progress?.deviceProgress?.firstOrNull { obj ->
                        obj.deviceId == deviceId
                    }
                    if (currentActivated != null) {
                        deviceActionProgress += currentActivated.progress * action.weight
                    } else {
                        // Device doesn't participate on this action. Just ignore it
                    }
                }
                // Weighted average of this device's progress over all actions. Example: weights 1
                // and 3 with device progress 100 and 50 give (100 + 150) / 4 = 62.5. A step without
                // actions (totalWeight 0) keeps the device's progress, as a job without weight does.
                if (progress.totalWeight != 0) pair.progress = deviceActionProgress / progress.totalWeight
                val debugUpdateProgress =
                    "${this.name} updateProgress pair ${pair.deviceId} ${pair.progress}"
                Logger.logDebug(
                    JobStep::class.java.simpleName,
                    debugUpdateProgress,
                )
                // When totalWeight is 0 the device's earlier value is what gets summed.
                sumProcess += pair.progress
            }
            progress.deviceProgress = listDevice

            // step's progress value = sum each devices' progress / devices count of jobstep
            if (listDevice.isNotEmpty()) progress.progress = sumProcess / listDevice.size
            val debugUpdateProgress =
                "${this.name} updateProgress progress ${progress.progress}"
            Logger.logDebug(
                JobStep::class.java.simpleName,
                debugUpdateProgress,
            )
        }
    }

    /**
     * Replaces the context and persists it through the owning job, if one is attached.
     */
    fun saveContext(jobStepContext: JobStepContext) {
        this.context = jobStepContext
        this.save()
    }

    /**
     * Turns each action that finished with error into skipped, sets its device progress to 100 and
     * notifies its performer. The step becomes COMPLETED_SUCCESSFULLY only when every action is
     * now successful or skipped; otherwise a COMPLETED_WITH_ERROR step returns to IDLE. The result
     * is true when at least one action was skipped. A step without actions becomes
     * COMPLETED_SUCCESSFULLY and returns false.
     */
    fun skipFailedActions(): Boolean {
        var isCalledPreviously = false
        var isAllSuccess = true
        for (action in this.actions) {
            if (action.status == JobStepActionStatus.COMPLETED_WITH_ERROR) {
                action.status = JobStepActionStatus.SKIPPED_WITH_ERROR
                isCalledPreviously = true

                val skipLog = "skipFailedActions ${this.name} ${action.name} skipped"
                Logger.logDebug(
                    JobStep::class.java.simpleName,
                    skipLog,
                )
                action.progress?.deviceProgress?.forEach { it.progress = 100f }

                action.performer?.onActionSkipped(action)
            }

            if (action.status != JobStepActionStatus.COMPLETED_SUCCESSFULLY &&
                action.status != JobStepActionStatus.SKIPPED_WITH_ERROR
            ) {
                isAllSuccess = false
            }
        }
        if (isAllSuccess) {
            this.status = JobStepStatus.COMPLETED_SUCCESSFULLY
        } else if (this.status == JobStepStatus.COMPLETED_WITH_ERROR) {
            this.status = JobStepStatus.IDLE
        }
        return isCalledPreviously
    }

    /**
     * Linear search; returns the first action with a matching id, or null.
     */
    fun getActionById(actionId: String): JobStepAction? {
        for (action in this.actions) {
            if (action.id == actionId) {
                return action
            }
        }
        return null
    }

    /**
     * Equal keys and equal master ids are required. If either step has no cluster, the slaves are
     * not compared; otherwise the slave collections must be equal.
     */
    fun isSameStep(otherStep: JobStep): Boolean {
        if (this.uniqueKey != otherStep.uniqueKey) {
            return false
        }
        if (otherStep.deviceCluster?.masterDeviceId != this.deviceCluster?.masterDeviceId) {
            return false
        }
        if (this.deviceCluster == null || otherStep.deviceCluster == null) {
            return true
        } else if (otherStep.deviceCluster!!.slaveDevices != this.deviceCluster!!.slaveDevices) {
            return false
        }
        return true
    }

    /**
     * Does nothing when no job is attached or the job is no longer reachable.
     */
    fun save(){
        this.job?.get()?.save()
    }
}
