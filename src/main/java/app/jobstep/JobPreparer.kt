package app.jobstep

import app.result.Result
import com.beltaro.common.library.job.model.Job

abstract class JobPreparer {

    /**
     * Reads the runtime class, so each subclass reports its own fully qualified name without
     * overriding.
     */
    open val fullClassName: String
        get() = this.javaClass.name

    /**
     * prepare data for this job
     *
     * @param job Job that is prepared.
     *
     * @param completion called with a boolean result, or an Exception if an error occurs.
     */
    abstract fun doPrepare(job: Job, completion: (result: Result<Boolean, Exception>) -> Unit)
}
