package app.session

import com.beltaro.service.device.Route

/**
 * Receives the progress of a [TracerouteManager] trace: one [onRouteUpdate] per hop, then either
 * [onCompleted] with every hop or [onFailed].
 */
interface TraceRouteCallback {
    fun onRouteUpdate(route: Route)

    fun onCompleted(routes: List<Route>)

    fun onFailed()
}
