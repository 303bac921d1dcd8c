package com.beltaro.common.library.job.model

import com.google.gson.annotations.Expose

/**
 * The data map is declared in the body, so equals, hashCode, copy and toString ignore it.
 */
data class JobContext(

    /**
     * Job id allocated in manager
     */
    @Expose
    var jobId: JobId = ""
) : ContextOperable {

    /**
     * Job context
     */
    @Expose
    override var data: MutableMap<String, String> = LinkedHashMap()
}
