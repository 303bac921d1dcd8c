/*
 * React Native module that runs a traceroute through the TracerouteManager from getInstance and
 * streams progress to JavaScript as device events. Each hop arrives as routeUpdateEvent with that
 * route's map. The end of a trace arrives as routeCompleteEvent, with isCompleted set to true on
 * completion or false on failure. stop cancels the manager's current trace.
 */
package com.beltaro.service.device

import app.session.TraceRouteCallback
import app.session.TracerouteManager
import com.beltaro.dal.dataService.BaseDataService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dravifen.CiscoLogger as Logger

class TracerouteService(reactContext: ReactApplicationContext) :
    BaseDataService(reactContext) {

    /**
     * These are the event names JavaScript listens for. routeCompleteEvent is used for both
     * success and failure, and only the isCompleted flag tells them apart.
     */
    val routeUpdateEvent = "routeUpdateEvent"
    val routeCompleteEvent = "routeCompleteEvent"

    /**
     * Kept so the anonymous callback can still reach the JavaScript event emitter after trace has
     * returned.
     */
    var reactContext: ReactApplicationContext

    init {
        this.reactContext = reactContext
    }

    override fun getName() = "TracerouteService"

    @ReactMethod
    fun stop() {
        Logger.logCore.logDebug(
            TracerouteService::class.java.simpleName,
            "traceroute stop"
        )
        TracerouteManager.getInstance().cancel()
    }

    @ReactMethod
    fun trace(hostname: String) {
        // The hop limit of 30 is set before each trace starts.
        TracerouteManager.getInstance().setMaxHops(30)
        // trace takes no promise and returns nothing, so outcomes reach JavaScript only through
        // the emitted events.
        TracerouteManager.getInstance().trace(hostname, object : TraceRouteCallback {
            override fun onRouteUpdate(route: Route) {
                Logger.logCore.logDebug(
                    this::class.java.simpleName,
                    "traceroute: " + route.ipAddress + " " + route.duration
                )
                reactContext
                    .getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    )
                    .emit(
                        routeUpdateEvent,
                        route.toJsObjectMap()
                    )
            }

            override fun onCompleted(routes: List<Route>) {
                Logger.logCore.logDebug(
                    this::class.java.simpleName,
                    "traceroute: completed total: " + routes.size
                )
                // The collected routes list is not sent, only the completion flag. JavaScript must
                // gather hops from the earlier update events.
                val resp = Arguments.createMap()
                resp.putBoolean("isCompleted", true)
                reactContext
                    .getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    )
                    .emit(
                        routeCompleteEvent,
                        resp
                    )
            }

            override fun onFailed() {
                Logger.logCore.logDebug(
                    this::class.java.simpleName,
                    "traceroute failed"
                )
                val resp = Arguments.createMap()
                resp.putBoolean("isCompleted", false)
                reactContext
                    .getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    )
                    .emit(
                        routeCompleteEvent,
                        resp
                    )
            }
        })
    }
}
