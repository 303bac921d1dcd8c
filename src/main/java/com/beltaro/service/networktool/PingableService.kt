/*
 * React Native module that wraps DomainReachability callbacks in promises for JavaScript. One
 * method resolves reachability as a boolean. The other resolves an IP address or rejects with the
 * lookup failure.
 */
package com.beltaro.service.networktool

import app.device.net.DomainReachability
import app.result.Result
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PingableService(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "PingableService"
  }

  @ReactMethod
  fun isHostnameReachable(hostname: String, promise: Promise) {
    // The promise settles inside the callback, so it stays pending until DomainReachability calls
    // back.
    DomainReachability.checkDomainReachable(hostname) { isReachable ->
      if (isReachable) {
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    }
  }

  @ReactMethod
  fun resolveIpAddress(domain: String, promise: Promise) {
    // Success resolves the value; Failure rejects with its error, so a JS catch receives the
    // lookup error.
    DomainReachability.checkDomain(domain) { ip ->
      when (ip) {
        is Result.Success -> promise.resolve(ip.successValue)
        is Result.Failure -> promise.reject(ip.failureError)
      }
    }
  }
}
