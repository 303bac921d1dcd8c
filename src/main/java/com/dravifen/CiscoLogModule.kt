/*
 * Exposes the native logger to React Native JavaScript under the name "CiscoLog": each method
 * forwards to CiscoLogger, and exportFileLog resolves its promise with the path of the merged log
 * file.
 */
package com.dravifen

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CiscoLogModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    /**
     * Stands in for a null tag from JavaScript, so CiscoLogger never derives a tag from the stack,
     * which would only name this module's method.
     */
    const val defaultTAG = "NULL_TAG"
  }

  override fun getName(): String {
    return "CiscoLog"
  }

  @ReactMethod
  fun a(tag: String?, message: String?) {
    CiscoLogger.logAssert(tag ?: defaultTAG, message)
  }

  @ReactMethod
  fun d(tag: String?, message: String?) {
    CiscoLogger.logDebug(tag ?: defaultTAG, message)
  }

  @ReactMethod
  fun e(tag: String?, message: String?) {
    CiscoLogger.logError(tag ?: defaultTAG, message)
  }

  @ReactMethod
  fun exportFileLog(promise: Promise) {
    promise.resolve(CiscoLogger.exportLogs())
  }

  @ReactMethod
  fun i(tag: String?, message: String?) {
    CiscoLogger.logInfo(tag ?: defaultTAG, message)
  }

  @ReactMethod
  fun security(tag: String?, message: String?) {
    // Logged at debug priority with the message passed through the redactor.
    CiscoLogger.logSecurityWithTag(tag ?: defaultTAG, message)
  }

  @ReactMethod
  fun setFileLoggable(isEnable: Boolean) {
    // Passing true installs a fresh file logger each time.
    CiscoLogger.setFileLoggable(isEnable)
  }

  @ReactMethod
  fun v(tag: String?, message: String?) {
    CiscoLogger.logVerbose(tag ?: defaultTAG, message)
  }

  @ReactMethod
  fun w(tag: String?, message: String?) {
    CiscoLogger.logWarning(tag ?: defaultTAG, message)
  }
}
