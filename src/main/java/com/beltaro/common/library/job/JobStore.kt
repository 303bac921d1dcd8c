/*
 * Keeps every persisted job in an in-memory map keyed by store key. The map is filled from a
 * JobStorage when the store is built and written back to it on save and remove. Loading parses
 * each entry whose key starts with "Job_", puts in-progress jobs, steps and actions back to idle,
 * and relinks steps and actions to their parents. Queries scan the map by key prefix, site id,
 * type, device or sameness. Writes are synchronized, while reads use the concurrent map without
 * locking.
 */
package com.beltaro.common.library.job

import android.content.Context
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.library.job.model.JobStatus
import com.beltaro.common.library.job.model.JobStepActionStatus
import com.beltaro.common.library.job.model.JobStepStatus
import com.beltaro.common.library.job.model.JobType
import com.beltaro.common.library.job.utility.JobUtils
import com.beltaro.common.utility.json.GsonUtils
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

class JobStore(private val storage: JobStorage) {
    /**
     * A concurrent map, so queries can iterate it while another thread saves or removes a job.
     */
    private var jobsByKey: ConcurrentHashMap<String, Job> = ConcurrentHashMap()

    companion object JobStoreFactory {
        fun create(context: Context): JobStore = JobStore(JobPreferenceStore(context))
    }

    init {
        // Runs in the constructor, so the storage must be readable when a JobStore is created.
        loadJobs()
    }

    @Synchronized
    fun save(job: Job) {
        // saveJob already writes this map entry and persists the job; the assignment below sets
        // the same entry again.
        saveJob(job)

        //update the hashmap
        jobsByKey[job.storeKey] = job
    }

    @Synchronized
    fun remove(job: Job) {
        // Drops the job from memory first, then deletes its stored copy under the same key.
        jobsByKey.remove(job.storeKey)

        storage.remove(job.storeKey)
        CiscoLogger.logCore.logDebug(this::class.java.simpleName, "[${job.name}] removed")
    }

    private fun prepareJob(key: String, job: Job) {
        CiscoLogger.logCore.logDebug(this::class.java.simpleName, "prepareJob ${job.name} ${job.statusValue}")
        //Reset in-progress states to idle and relink steps and actions to their parents
        job.steps.forEach {
            // A step stored as in progress is set back to IDLE, so loaded state never shows a step
            // as still running.
            if (it.status == JobStepStatus.IN_PROGRESS) {
                it.status = JobStepStatus.IDLE
            }
            it.actions.forEach { action ->
                action.jobStep = WeakReference(it)

                if (action.status == JobStepActionStatus.IN_PROGRESS) {
                    action.status = JobStepActionStatus.IDLE
                }
                // Finished or skipped actions get fresh progress with every device at 100, so they
                // read as complete.
                if (action.isSuccess || action.isSkipped) {
                    action.initProgress()
                    action.progress?.deviceProgress?.forEach { deviceProgress ->
                        deviceProgress.progress = 100f
                    }
                }
            }
            it.job = WeakReference(job)
        }
        // Stored under the storage key it was read from, not job.storeKey.
        jobsByKey[key] = job
    }

    fun loadJobs() {
        // Clearing first means a reload drops jobs that are no longer in storage.
        if (jobsByKey != null && jobsByKey.isNotEmpty()) {
            jobsByKey.clear()
        }

        for ((key, value) in storage.getAll()) {
            // Storage may hold other entries; only "Job_" keys are jobs.
            if (!key.startsWith("Job_")) continue
            val job: Job = GsonUtils.exposedGson.fromJson<Job>(value, object : TypeToken<Job>() {}.type)
            CiscoLogger.logCore.logDebug(
                this::class.java.simpleName,
                "getAllJobs in store ${job.name} " + "completedTime=${job.completedTime} " +
                    "status=${job.statusValue} " + "progress=${job.progress?.progress}"
            )

            // Job-level counterpart of the step and action reset in prepareJob.
            if (job.status == JobStatus.IN_PROGRESS) {
                job.status = JobStatus.IDLE
            }
            prepareJob(key, job)
        }
    }

    fun getJob(storeKey: String): Job? = jobsByKey[storeKey]

    /**
     * A null siteId matches any site. With several matches, which one is returned depends on map
     * iteration order.
     */
    fun findJob(name: String, siteId: String?, type: JobType): Job? {
        for ((_, value) in jobsByKey) {

            if (value.name == name && value.type == type && (siteId == null || siteId == value.siteId)) {
                return value
            }
        }
        return null
    }

    fun findOnlyThisDeviceJob(deviceId: String): Job? {
        // Returns the first job in which this device is the only device.
        for (job in jobsByKey.values) {
            if (job.isOnlyThisDeviceInJob(deviceId)) {
                return job
            }
        }
        return null
    }

    fun getJobsWithDeviceId(deviceId: String): List<Job> {
        val values = jobsByKey.values
        // Successfully completed jobs are left out; jobs in every other status, including failed
        // ones, stay in.
        val collection = values.filter { j: Job ->
            j.status != JobStatus.COMPLETED_SUCCESSFULLY && j.containsDeviceInJob(deviceId)
        }
        CiscoLogger.logCore.logDebug(
            this::class.java.simpleName,
            "getJobsWithDeviceId $deviceId with ${collection.size} jobs"
        )
        return collection
    }

    /**
     * Returns the first stored job that JobUtils.isSameJob pairs with the given one, or null.
     */
    fun findSameJob(job: Job): Job? {
        for (item in jobsByKey.values) {
            if (JobUtils.isSameJob(item, job)) return item
        }
        return null
    }

    fun getJobsForSite(siteId: String): ArrayList<Job> {
        val jobs = ArrayList<Job>()
        // For site "12", a key starting "Job_User_123" passes the prefix test, but that job's
        // siteId "123" fails the exact check.
        for ((key, value) in jobsByKey) {
            // Prefix match on the key, plus an exact match on the job's site id.
            if ((key.startsWith("Job_User_$siteId") || key.startsWith("Job_System_$siteId")) && value.siteId == siteId) {
                jobs.add(value)
            }
        }
        return jobs
    }
    fun getSystemJobs(): ArrayList<Job> {
        val jobs = ArrayList<Job>()
        for ((key, value) in jobsByKey) {
            // System jobs from every site are returned; no site filter applies.
            if (key.startsWith("Job_System_")) {
                jobs.add(value)
            }
        }
        return jobs
    }
    fun getUserJobs(siteId: String, isCompletedJobs: Boolean = false): ArrayList<Job> {
        val jobs = ArrayList<Job>()
        for ((key, value) in jobsByKey) {
            // The exact siteId check removes keys whose site id only starts with the requested
            // one.
            if (key.startsWith("Job_User_$siteId") && value.siteId == siteId) {
                jobs.add(value)
            }
        }
        if (isCompletedJobs) {
            // A completedTime above zero is the only test for a completed job here.
            val completeJobs = jobs.filter { it.completedTime > 0 }
            return ArrayList(completeJobs)
        }
        return jobs
    }

    fun getOtherSiteUserJobs(siteId: String): ArrayList<Job> {
        val jobs = ArrayList<Job>()
        for ((key, value) in jobsByKey) {
            // User jobs are picked by type, and the site is excluded by the job's site id.
            if (value.type.equals(JobType.USER) && value.siteId != siteId) {
                jobs.add(value)
            }
        }
        return jobs
    }

    @Synchronized
    fun saveJob(job: Job) {
        // The map is updated before the JSON is written, so readers see the job even if persisting
        // is slow.
        jobsByKey[job.storeKey] = job
        val json = GsonUtils.gson(true, false, true).toJson(job)
        CiscoLogger.logCore.logInfo(this::class.java.simpleName, "JobStore saveJob ${job.name} ${job.briefInfo}")
        // The storage takes the JSON first and the key second.
        storage.put(json, job.storeKey)
    }
}
