/*
 * Open subclass of TouchBase with no members of its own.
 */
package touchbase

open class TouchInterceptorBase : TouchBase()
