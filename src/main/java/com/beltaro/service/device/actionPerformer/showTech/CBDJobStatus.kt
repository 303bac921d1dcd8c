/*
 * Status strings a show-tech job reply can carry, one per job state.
 */
package com.beltaro.service.device.actionPerformer.showTech

enum class CBDJobStatus(val value: String) {
    Succeeded("succeeded"),
    Failed("failed"),
    InProgress("progress")
}
