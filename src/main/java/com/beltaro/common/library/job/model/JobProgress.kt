package com.beltaro.common.library.job.model

import com.google.gson.annotations.Expose

import java.util.concurrent.ConcurrentHashMap

/**
 * Only jobId is in the constructor, so equals, hashCode and copy ignore every progress field.
 * stepProgress rejects null keys and values.
 */
data class JobProgress(

    /**
     * Job identifier
     */
    @Expose
    var jobId: JobId = ""
) {

    /**
     * Job instance progress
     */
    @Expose
    var progress: Float = 0f

    /**
     * Job instance total weight
     */
    @Expose
    var totalWeight: Int = 0

    /**
     * Job instance current finished weight
     */
    @Expose
    var finishedWeight: Int = 0

    /**
     * Job instance total steps
     */
    @Expose
    var totalSteps: Int = 0

    /**
     * Job instance finished steps
     */
    @Expose
    var finishedSteps: Int = 0

    /**
     * Job instance step status
     * Key - device id
     * Value - step progress info
     */
    @Expose
    var stepProgress: ConcurrentHashMap<String, JobStepProgress> = ConcurrentHashMap()
}
