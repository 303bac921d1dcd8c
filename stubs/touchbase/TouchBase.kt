/*
 * Stand-in for the touch-handling base class that touchbase.TouchInterceptorBase extends. Nothing
 * calls a member of it.
 */
package touchbase

open class TouchBase
