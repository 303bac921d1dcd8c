/*
 * Runs a suspending block against the held scheduler's conflict scopes through runWith, returning
 * runWith's result.
 */
package app.coroutines

import app.scheduler.SchedulerHolder

suspend fun SchedulerHolder<JobScheduler>.runScoped(
    block: suspend (context: ConflictScopes) -> Unit
): JobScheduler = runWith {
    val context = it.conflictScopes
    block(context)
    context
}
