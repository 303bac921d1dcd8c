/*
 * Requires implementing types to expose a mutable string job key.
 */
package com.beltaro.common.library.job.model

interface JobKey {
    var jobKey: String
}
