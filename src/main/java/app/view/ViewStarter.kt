/*
 * Contract pairing an optional ViewGroup with a start() that returns a nullable Task.
 */
package app.view

import android.view.ViewGroup
import app.task.Task

interface ViewStarter {
    val viewGroup: ViewGroup?

    fun start(): Task<Void>?
}
