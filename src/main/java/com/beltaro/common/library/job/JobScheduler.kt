/*
 * Runs stored jobs through a single shared scheduler. start and runJob both call loadJobs, which
 * fetches jobs from JobManager and hands each to addJob. addJob ignores a uniqueKey already in
 * scheduleTable; otherwise it records the job and builds a JobExecutor, kept in runningThreads
 * under that key. The executor starts at once, or only after the job's preparer reports Success
 * with true. clearJob drops the key from both maps so the job can be added again.
 */
package com.beltaro.common.library.job

import app.jobstep.JobExecutor
import app.result.Result
import com.beltaro.common.library.job.model.Job
import com.dravifen.CiscoLogger as AppLogger

class JobScheduler {

    companion object {
        private val lazyInstance = lazy { JobScheduler() }
        /**
         * Created on first access; the default lazy mode is synchronized, so one instance is
         * built.
         */
        val instance: JobScheduler by lazyInstance
    }

    /**
     * A key present here makes addJob skip that job, so a job is never added twice until cleared.
     */
    private val scheduleTable = HashMap<String, Job>()

    /**
     * Holds the executor for each job in scheduleTable, under the same uniqueKey.
     */
    private val runningThreads = HashMap<String, JobExecutor>()

    private fun getCurrentUserId(): String? {
        return JobManager.instance?.currentSiteId
    }

    private fun addJob(job: Job) {
        val log = "JobScheduler addJob " + job.name
        AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)

        val key = job.uniqueKey
        val existingJob = findJobByKey(key)
        // A duplicate key is only logged, so repeated runJob calls for an already scheduled job
        // start nothing.
        if (existingJob == null) {
            scheduleTable[key] = job
            val log = "JobScheduler try to run job " + job.name
            AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)
            createJobThread(job)
        } else {
            val log = "[" + job.name + "] Already existing in schedule table"
            AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)
        }
    }

    fun findJobByKey(key: String): Job? {
        return scheduleTable[key]
    }

    private fun createJobThread(job: Job) {
        val log = "JobScheduler createJobThread " + job.name
        AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)

        val jobExecutor = JobExecutor(job)
        // Stored before running, so stopJob can reach the executor while a preparer is still
        // pending.
        runningThreads[job.uniqueKey] = jobExecutor
        runJobExecutor(jobExecutor)
    }

    fun getJobThread(job: Job): JobExecutor? {
        return runningThreads[job.uniqueKey]
    }

    fun clearJob(job: Job) {
        val log = "JobScheduler Clear Job " + job.name
        AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)

        scheduleTable.remove(job.uniqueKey)
        runningThreads.remove(job.uniqueKey)
    }

    // Schedules the stored job with the given key; without one, schedules the
    // current user's jobs and every auto-run job.
    private fun loadJobs(targetJobKey: String?) {
        val log = "JobScheduler loadJobs $targetJobKey"
        AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)

        val targetJob = if (targetJobKey != null)  JobManager.instance?.getJobByStoreKey(targetJobKey)
        else null

        // An empty key, or a key JobManager cannot resolve, falls through to the full load below
        // instead of returning.
        if (targetJobKey != null && targetJobKey.isNotEmpty() && targetJob != null) {
            addJob(targetJob)
            return
        }

        val userId = this.getCurrentUserId()
        val jobs = if (userId != null) JobManager.instance?.getUserJobs(userId)
        else null

        if (jobs != null) {
            jobs.forEach { job ->
                addJob(job)
            }
        }
        // Auto-run jobs are added after the current user's jobs; a job in both lists starts once
        // because the second addJob sees its key.
        JobManager.instance?.getAllUserJobs()?.forEach { job ->
            if (job.autoRun) {
                addJob(job)
            }
        }
    }

    private fun runJobExecutor(jobExecutor: JobExecutor) {
        val log = "JobScheduler run job executor " + jobExecutor.job.name
        AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)

        val job = jobExecutor.job
        val preparer = job.preparer
        if (preparer != null) {
            // On Success(false) or Failure the executor never starts but the job stays in both
            // maps, so later runJob calls for it do nothing until clearJob.
            preparer.doPrepare(job) { result ->
                when (result) {
                    is Result.Success -> {
                        if (result.successValue) {
                            val log = "JobScheduler run job " + job.name + " preparer successfully"
                            AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)
                            jobExecutor.start()
                        } else {
                            val log =
                                "JobScheduler Job " + job.name + " is not executed because of failed result in preparer."
                            AppLogger.logCore.logError(JobScheduler::class.java.simpleName, log)
                        }
                    }
                    is Result.Failure -> {
                        val log =
                            "JobScheduler Job " + job.name + " is not executed because of error in preparer."
                        AppLogger.logCore.logError(JobScheduler::class.java.simpleName, log)
                        // localizedMessage can be null, so a fixed message naming the job is
                        // logged instead.
                        val errorLog = result.failureError.localizedMessage
                            ?: "JobScheduler Job " + job.name + " unknown exception"
                        AppLogger.logCore.logError(JobScheduler::class.java.simpleName, errorLog)
                    }
                }
            }
        } else {
            jobExecutor.start()
        }
    }

    fun start() {
        AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, "JobScheduler start")
        loadJobs(null)
    }

    fun runJob(job: Job) {
        AppLogger.logCore.logDebug(
            JobScheduler::class.java.simpleName,
            "JobScheduler run job: " + job.name
        )
        loadJobs(job.uniqueKey)
    }

    fun stopJob(job: Job) {
        val log = "JobScheduler Stop Job:" + job.name + " " + job.uniqueKey
        AppLogger.logCore.logDebug(JobScheduler::class.java.simpleName, log)

        val executor = runningThreads[job.uniqueKey]
        // Only a job with an executor is stopped and saved; both maps keep its entries, so runJob
        // will not restart it until clearJob.
        if (executor != null) {
            executor.stop()
            job.save()
        }
    }
}
