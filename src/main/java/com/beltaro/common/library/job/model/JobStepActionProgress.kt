/*
 * Holds per-device progress for one action and averages it into a single value, with equality and
 * hashCode based only on actionId.
 */
package com.beltaro.common.library.job.model

import com.google.gson.annotations.Expose

data class JobStepActionProgress(
    @Expose
    var actionId: String = ""
) {
    @Expose
    var deviceProgress: ArrayList<DeviceProgressPair> = ArrayList()

    /**
     * Updates a device's entry in place or appends one, so ids added only through here stay
     * unique; returns this for chaining.
     */
    fun addOrUpdateDeviceProgress(deviceId: String, progress: Float): JobStepActionProgress {
        val deviceProgressPair = deviceProgress.firstOrNull { it.deviceId == deviceId }
        if (deviceProgressPair == null) {
            val newPair = DeviceProgressPair(deviceId, progress)
            deviceProgress.add(newPair)
        } else {
            deviceProgressPair.progress = progress
        }
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is JobStepActionProgress) {
            return false
        }
        if (this.actionId != other.actionId) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = actionId.hashCode()
        return result
    }

    // Implement computed properties
    val progress: Float get() {
        // Unweighted mean: devices at 100 and 50 give 75.
        return if (deviceProgress.isEmpty()) {
            0.0F
        } else {
            var total: Float = 0.0F
            deviceProgress.forEach {
                total += it.progress
            }
            total / deviceProgress.size
        }
    }
}
