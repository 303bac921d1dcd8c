/*
 * Holds a step's progress counters, each marked @Expose for Gson, plus per-device progress entries
 * looked up by device id.
 */
package com.beltaro.common.library.job.model

import com.google.gson.annotations.Expose

data class JobStepProgress(
    @Expose
    var stepId: String = "",
) {
    @Expose
    var progress: Float = 0f

    @Expose
    var finishedActions: Int = 0

    @Expose
    var finishedWeight: Int = 0

    @Expose
    var totalActions: Int = 0

    @Expose
    var totalWeight: Int = 0

    @Expose
    var currentAction: String = ""

    @Expose
    var deviceProgress = arrayListOf<DeviceProgressPair>()

    /**
     * A device without an entry reads as 0.
     */
    fun getProgress(deviceId: String): Float = deviceProgress.firstOrNull { it.deviceId == deviceId }?.progress ?: 0f

    /**
     * Throws NoSuchElementException when the list is empty.
     */
    fun getFirstProgress(): Float = deviceProgress.first().progress
}
