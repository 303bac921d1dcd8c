/*
 * Concrete TouchInterceptor that adds no behavior to TouchInterceptorBase.
 */
package touchbase

class TouchInterceptor : TouchInterceptorBase()
