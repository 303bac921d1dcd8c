package com.beltaro.common.library.job.model

import com.google.gson.annotations.Expose
import org.json.JSONObject

data class JobStepContext(
    @Expose
    var stepId: String = "",
    @Expose
    override var data: MutableMap<String, String> = mutableMapOf(),

) : ContextOperable {
    /**
     * Only this string form is exposed for serialization; extras is a view over it.
     */
    @Expose
    var extrasJSON: String? = null
    var extras: JSONObject?
        get() {
            // Parses a new JSONObject on every read, so edits to the result only persist if
            // assigned back. A step without extras has none (null).
            return this.extrasJSON?.let { JSONObject(it) }
        }
        set(value) {
            this.extrasJSON = value?.toString()
        }
}
