package com.beltaro.common.library.job.model

/**
 * Device identifier used by job clusters and progress (the device MAC address).
 */
typealias DeviceId = String

/**
 * Job identifier allocated by the job manager.
 */
typealias JobId = String
