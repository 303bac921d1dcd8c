/*
 * Pairs an action's outcome with its job key. Equality compares jobKey, the action and the error;
 * since JobStepAction and Exception do not override equals, the action and the error match only by
 * identity.
 */
package com.beltaro.common.library.job.model

import com.google.gson.annotations.Expose

data class JobStepActionResult(
    @Expose
    override var jobKey: String,
    @Expose
    val jobStepAction: JobStepAction,
    @Expose
    val error: Exception?
) : JobKey {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is JobStepActionResult) {
            return false
        }
        if (jobKey != other.jobKey) {
            return false
        }
        if (jobStepAction != other.jobStepAction) {
            return false
        }
        if (error != other.error) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = jobKey.hashCode()
        // Standard 31-multiplier combination, with a null error contributing 0.
        result = 31 * result + jobStepAction.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }
}
