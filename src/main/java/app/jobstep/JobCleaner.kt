package app.jobstep

import com.beltaro.common.library.job.model.Job

abstract class JobCleaner {

    /**
     * Reads the runtime class, so each subclass reports its own name.
     */
    open val fullClassName: String
        get() = this.javaClass.name

    /**
     * do clean up for job
     *
     * @param job Job that is cleaned up.
     */
    abstract fun doCleanUp(job: Job)
}
