/*
 * Stand-in for the task that app.view.ViewStarter.start returns (a pending piece of work). Nothing
 * calls a member of it.
 */
package app.task

class Task<T>
