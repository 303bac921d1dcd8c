package com.beltaro.common.library.job.model

import com.google.gson.annotations.Expose

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
data class DeviceProgressPair(

    /**
     * DeviceId to progress
     */
    @Expose
    var deviceId: DeviceId = "",

    /**
     * Device progress value
     */
    @Expose
    var progress: Float = 0f
)
