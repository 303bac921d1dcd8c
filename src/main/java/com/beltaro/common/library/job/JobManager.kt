package com.beltaro.common.library.job

import android.content.Context
import app.jobstep.JobExecutor
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.library.job.model.JobStatus
import com.beltaro.common.library.job.model.JobType
import com.beltaro.common.library.job.utility.JobUtils
import com.dravifen.CiscoLogger as Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JobManager private constructor() {
    companion object {
        /**
         * Singleton instance, set by [init].
         */
        var instance : JobManager? = null

        /**
         * Each call replaces any previous instance.
         */
        fun init(context: Context, jobStore: JobStore = JobStore.create(context), jobScheduler: JobScheduler = JobScheduler.instance) {
            instance = JobManager()
            instance?.jobStore = jobStore
            instance?.jobScheduler = jobScheduler
            // The store and scheduler must be assigned first. The lateinit properties would throw
            // if the scheduler started without them.
            instance?.startJobScheduler()
        }
    }

    lateinit var jobStore: JobStore
    lateinit var jobScheduler: JobScheduler
    var currentSiteId: String? = null
        private set

    private val maxCompletedJobs = 20

    /**
     * Adds a Job.
     *
     * If the Job execution is not immediate it is added to the collection of Pending jobs.
     *
     * @param job Job to add
     * @param runImmediately true if want to run the job immediately
     * @return true if the job is added, false if it's already exists
     */
    fun addJob(job: Job, runImmediately: Boolean = true): Boolean {
        var result = true

        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "addJob ${job.name} runImmediately=$runImmediately")

        val siteId = job.siteId

        // Switching to the job's site stops user jobs of other sites before this site's running
        // job is looked up. An empty siteId never changes the current site.
        if (job.isUserJob && siteId.isNotEmpty()) {
            setCurrentSite(siteId)
        }

        // Looked up before the new job is saved.
        val currentJob = getCurrentRunningUserJob(siteId)
        val existingJob = findExistingJob(job)

        // A duplicate is not saved again and returns false. It can still be run below, using the
        // passed job rather than the stored match.
        if (existingJob != null) {
            Logger.logDebug(tag, "[${job.name}] Already existing")
            result = false

            // A duplicate user job is moved to the top only while nothing is running for the site.
            if (job.isUserJob && currentJob == null) {
                job.pushToTop()
            }
        } else {
            jobStore.save(job) // store job
        }

        if (runImmediately) {
            // System jobs skip the one-running-job-per-site check.
            if (!job.isUserJob) { // system jobs runs immediately
                runJob(job)
            } else {
                // A user job runs only when the site has no current job or the current job is this
                // one. Otherwise it stays stored and waits as pending.
                if (currentJob == null || JobUtils.isSameJob(currentJob, job)) {
                    if (job.isFailed) {
                        // Forced reset, so a failed job is set back to IDLE and taken off the
                        // scheduler before it is run again.
                        resetJob(job, true)
                    }

                    runJob(job)
                }
            }
        }

        return result
    }

    /**
     * Cancels a Job.
     *
     * Cancel a job removes it from the scheduler and clean up any resources associated with that Job.
     *
     * @see Job.cleanUp
     *
     * @param job Job to cancel
     * @param shouldCleanUp should perform clean up on the job
     */
    fun cancelJob(job: Job, shouldCleanUp: Boolean = false) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager cancel job ${job.name}")

        if (shouldCleanUp) {
            job.cleanUp?.doCleanUp(job)
        }

        jobScheduler.clearJob(job)
    }

    /**
     * Clears a Job.
     *
     * Clearing a job stops the job and permanently deletes it from the store.
     *
     * @see cancelJob
     *
     * @param job Job to clear
     * @param shouldCleanUp should perform clean up on the job
     */
    fun clearJob(job: Job, shouldCleanUp: Boolean = false) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager clear job ${job.name}")

        // The job leaves the scheduler, with optional clean-up, before it is removed from the
        // store.
        cancelJob(job, shouldCleanUp)
        jobStore.remove(job)
    }

    /**
     * Clear all the jobs for the site.
     *
     * @param siteId Site id
     */
    fun clearJobsForSite(siteId: String) {
        // Clean-up always runs for each job of the site.
        getJobsForSite(siteId).forEach { clearJob(it, true) }
    }

    /**
     * Delete the extra completed user jobs.
     *
     * A maximum of 20 completed user jobs are stored.
     *
     * @param siteId Site id
     */
    fun clearExpiredCompletedUserJobs(siteId: String) {
        val completeUserJobs = getCompletedUserJobs(siteId)
        if (completeUserJobs.size > maxCompletedJobs) {
            // Sorts newest completion first, so everything from index maxCompletedJobs onward is
            // older. For example, with 23 completed jobs, the three oldest (indices 20 to 22) are
            // cleared.
            completeUserJobs.sortWith(Comparator { obj1, obj2 ->
                when {
                    obj1.completedTime == obj2.completedTime -> 0
                    obj1.completedTime < obj2.completedTime -> 1
                    else -> -1
                }
            })

            val jobsToClear = completeUserJobs.subList(maxCompletedJobs, completeUserJobs.size)

            jobsToClear.forEach {
                val tag = JobManager::class.java.simpleName
                Logger.logDebug(tag, "clearExpiredCompletedUserJobs $siteId ${it.storeKey}")

                it.clear()
            }
        }
    }

    /**
     * Clear the device job.
     *
     * @param deviceId unique key for device
     */
    fun clearDeviceJob(deviceId: String) {
        jobStore.findOnlyThisDeviceJob(deviceId)?.let { clearJob(it, true) }
    }

    /**
     * Completes the jobs for the device.
     *
     * Set the jobs for the device to status to COMPLETED_SUCCESSFULLY
     *   and update the completion time.
     *
     * @param deviceId unique key for device
     */
    fun completeJobsForDevice(deviceId: String) = jobStore.getJobsWithDeviceId(deviceId).forEach { job ->
        job.status = JobStatus.COMPLETED_SUCCESSFULLY
        // The job is persisted through job.save(), not saveJob. That skips the completed-jobs trim
        // and the next-pending-job run.
        job.markCompletedTime()
        job.save()
    }

    /**
     * Removes the job from the scheduler.
     *
     * The job is cleared from the scheduler; no clean up is run.
     *
     * @see clearJob
     *
     * @param job Job to remove
     */
    fun removeJobFromScheduler(job: Job) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager [${job.name}] removeJobFromScheduler")

        jobScheduler.clearJob(job)
    }

    /**
     * Reset the job so it can be run again.
     *
     * @param job Job to reset
     * @param forcely if true then job will be reset even if it is running
     */
    fun resetJob(job: Job, forcely: Boolean) {
        // Without forcely, an IN_PROGRESS job is left unchanged.
        if (job.status != JobStatus.IN_PROGRESS || forcely) {
            job.status = JobStatus.IDLE

            job.clearErrorsWhenRestored() // clears error messages

            removeJobFromScheduler(job)
        }
    }

    /**
     * Runs the job
     *
     * @param job Job to run
     */
    fun runJob(job: Job) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager runJob ${job.name}")

        jobScheduler.runJob(job)
    }

    /**
     * Runs the next pending job in the site.
     *
     * The job will be sent to the executor.
     *
     * @param siteId Site id
     */
    fun runNextPendingJob(siteId: String) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "runNextPendingJob try to try pending jobs in $siteId")

        val job = getUserJobToRun(siteId)

        if (job != null) {
            // The chosen job is usually already stored, so result is normally false even when the
            // job runs.
            val result = addJob(job, true)
            Logger.logDebug(tag, "runUserJobInCurrentSite result:$result jobId:" + job.id)
        } else {
            Logger.logDebug(tag, "runNextPendingJob No Pending jobs Found in $siteId")
        }
    }

    /**
     * Save the job. If the job has just completed successfully, its completion time is set,
     * the expired completed jobs of its site are cleared and the next pending job is run
     * after a short delay.
     *
     * @param job Job to save
     */
    fun saveJob(job: Job) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager saveJob ${job.name}")

        // Completion handling happens once per job. After completedTime is set, later saves of the
        // same successful job don't clear old jobs or start the next one again.
        val shouldRunNextJob = job.isSuccess && job.completedTime == 0L

        if (shouldRunNextJob) {
            // The time is set before the store write so the saved copy carries it. It also makes
            // this job count in the completed-jobs trim below.
            job.markCompletedTime()
        }

        jobStore.saveJob(job)

        if (shouldRunNextJob) {
            clearExpiredCompletedUserJobs(job.siteId)
            // A new scope is used on the main dispatcher, so saveJob returns before the next job
            // starts. The next job runs 1000 ms later.
            CoroutineScope(Dispatchers.Main).launch {
                delay(1000)

                // The job to run is chosen when the delay ends, not when this job was saved.
                runNextPendingJob(job.siteId)
            }
        }
    }

    /**
     * Sets the current site.
     *
     * Stops the user jobs of the other sites.
     *
     * @param siteId Site id
     */
    fun setCurrentSite(siteId: String) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager setCurrentSite $siteId")

        currentSiteId = siteId

        stopJobsExcept(siteId)
    }

    /**
     * Starts the job scheduler.
     */
    fun startJobScheduler() {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager startJobScheduler")

        jobScheduler.start()
    }

    /**
     * Stops the job.
     *
     * @param job Job to stop
     */
    fun stopJob(job: Job) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager stopJob ${job.name}")

        jobScheduler.stopJob(job)
    }

    /**
     * Stops the jobs except for the given site
     *
     * @param siteId Site id
     */
    fun stopJobsExcept(siteId: String) {
        val tag = JobManager::class.java.simpleName
        Logger.logDebug(tag, "JobManager stopJobsExcept $siteId")

        jobStore.getOtherSiteUserJobs(siteId).forEach { stopJob(it) }
    }

    /**
     * Gets the user jobs for the site.
     *
     * @param siteId Site id
     * @param isCompletedJobs true if return the completed jobs and false otherwise
     * @return collection of jobs
     */
    fun getUserJobs(siteId: String, isCompletedJobs: Boolean = false): ArrayList<Job> {
        return jobStore.getUserJobs(siteId, isCompletedJobs)
    }

    /**
     * Gets the completed user jobs for the site.
     *
     * @param siteId Site id
     * @return collection of jobs
     */
    fun getCompletedUserJobs(siteId: String): ArrayList<Job> {
        return jobStore.getUserJobs(siteId, true)
    }

    /**
     * Gets the current or active job for the site.
     *
     * If a job's is not completed i.e. not a success and the status is not IDLE then the job
     * is considered the current or active job.
     *
     * @param siteId Site id
     * @return current job or null
     */
    fun getCurrentRunningUserJob(siteId: String): Job? {
        var result: Job? = null
        // An empty siteId always yields null without reading the store.
        if (siteId.isNotEmpty()) {
            val userJobs = getUserJobs(siteId)

            // Any status other than IDLE counts unless the job succeeded, so this is not limited
            // to IN_PROGRESS.
            result = userJobs.firstOrNull { it.isSuccess.not() && it.status != JobStatus.IDLE }
        }

        return result
    }

    /**
     * Gets the first pending job for the site.
     *
     * @param siteId Site id
     * @return pending job or null
     */
    fun getFirstPendingJob(siteId: String): Job? {
        return getPendingUserJobs(siteId).firstOrNull()
    }

    /**
     * Gets a job by it's store key.
     *
     * @param storeKey Store key
     * @return job or null
     */
    fun getJobByStoreKey(storeKey: String) : Job? {
        return jobStore.getJob(storeKey)
    }

    /**
     * Gets a job by it's name, site id and type.
     *
     * @param name Job name
     * @param siteId Site id
     * @param type Job type
     * @return job or null
     */
    fun getJob(name: String, siteId: String?, type: JobType = JobType.SYSTEM) : Job? {
        return jobStore.findJob(name, siteId, type)
    }

    /**
     * Gets the job state from the scheduler i.e. the associated executor.
     *
     * @param job Job
     * @return executor
     */
    fun getSchedulerState(job: Job): JobExecutor? {
        return jobScheduler.getJobThread(job)
    }

    /**
     * Get the list of jobs matching a specific DeviceID property
     * @param deviceId - unique key for device
     * @return - list of jobs
     */
    fun getDeviceJobs(deviceId: String) : List<Job> {
        return jobStore.getJobsWithDeviceId(deviceId)
    }

    /**
     * Gets the pending user jobs for the site.
     *
     * @param siteId Site id
     * @return pending jobs
     */
    fun getPendingUserJobs(siteId: String) : ArrayList<Job> {
        val allUserJobs = getUserJobs(siteId)
        val pendingUserJobs = ArrayList(
            allUserJobs
                .filter { it.status == JobStatus.IDLE && it.completedTime == 0L })

        // Puts the highest pushToTopTime first. sortWith is stable, so jobs with equal values keep
        // the order the store returned.
        pendingUserJobs.sortWith(Comparator { obj1, obj2 ->
            when {
                obj1.pushToTopTime == obj2.pushToTopTime -> 0
                obj1.pushToTopTime > obj2.pushToTopTime -> -1
                else -> 1
            }
        })

        return pendingUserJobs
    }

    /**
     * Finds an existing job.
     *
     * @param job  Job searching for
     * @return job or null
     */
    fun findExistingJob(job: Job): Job? {
        val allJobs = jobStore.findSameJob(job)

        return allJobs
    }

    /**
     * Gets the jobs for the site.
     *
     * @return jobs
     */
    fun getJobsForSite(siteId: String): ArrayList<Job> {
        return jobStore.getJobsForSite(siteId)
    }

    /**
     * Gets a system job for the site.
     *
     * @param name Job name
     * @param siteId Site id
     * @return jobs
     */
    fun getSystemJob(name: String, siteId: String?): Job? {
        return getJob(name, siteId, JobType.SYSTEM)
    }

    /**
     * Gets the system jobs from the store; the scheduler resumes their auto-run ones at start.
     *
     * @return jobs
     */
    fun getAllUserJobs(): ArrayList<Job> {
        return jobStore.getSystemJobs()
    }

    /**
     * Gets user jobs to run.
     *
     * If there is a incomplete job for site then it is selected,
     *   otherwise the first pending job is selected.
     *
     * @see getCurrentRunningUserJob
     * @see getFirstPendingJob
     *
     * @param siteId Site id
     * @return job or null
     */
    fun getUserJobToRun(siteId: String): Job? {
        // An empty siteId always returns null.
        if (siteId.isNotEmpty()) {
            val result = getCurrentRunningUserJob(siteId)

            if (result != null) {
                val tag = JobManager::class.java.simpleName
                Logger.logDebug(tag, "getUserJobToRun getCurrentRunningUserJob job:${result.id}")

                // return the last running job for this siteId, if any
                return result
            } else {
                // return the first pending job for this siteId, if any
                return getFirstPendingJob(siteId)
            }
        }
        return null
    }
}
