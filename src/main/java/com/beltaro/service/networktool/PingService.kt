/*
 * React Native module that keeps one Pinger for as long as the module exists. startPing creates
 * the Pinger on the first call and retargets it on later calls. stopPing stops it. getPingInfo
 * reports its info only for the host it was last started with.
 */
package com.beltaro.service.networktool

import ping.Pinger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PingService(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Null until the first startPing; after that every call reuses the same instance.
   */
  private var pinger: Pinger? = null

  override fun getName(): String {
    return "PingService"
  }

  @ReactMethod
  fun startPing(host: String, numberOfPings: Int, promise: Promise) {
    if (pinger == null) {
      pinger = Pinger(host, numberOfPings)
    } else {
      pinger?.update(host, numberOfPings)
    }
    if (pinger != null) {
      pinger!!.start()
    }
    // Resolves at once, before any ping result exists; JS polls getPingInfo for results.
    promise.resolve(true)
  }

  @ReactMethod
  fun stopPing(host: String, promise: Promise) {
    // The host argument is ignored; whatever pinger exists is stopped.
    if (pinger != null) {
      pinger!!.stop()
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun getPingInfo(host: String, promise: Promise) {
    // Resolves null for a different host, or before any start.
    if (pinger != null && pinger!!.host == host) {
      promise.resolve(pinger!!.info.toJsObjectMap())
    } else {
      promise.resolve(null)
    }
  }
}
