/*
 * React Native module that owns one SpeedTester. startSpeedTest begins a run, and JavaScript polls
 * getSpeedTestInfo for progress.
 */
package com.beltaro.service.networktool.speedTest

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import speedtest.SpeedTester

class SpeedTestService(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    var tester: SpeedTester = SpeedTester()

    override fun getName(): String {
        return "SpeedTestService"
    }

    @ReactMethod
    fun startSpeedTest(promise: Promise) {
        // Resets and restarts only after the previous run is done; a call made mid-run is ignored
        // but still resolves true.
        if (tester.getSpeedTestInfo().speedTestCompleted) {
            tester.reset()
            tester.start()
        }

        promise.resolve(true)
    }

    @ReactMethod
    fun getSpeedTestInfo(promise: Promise) {
        // Resolves a fresh map each time, built from the tester's current info.
        promise.resolve(tester.getSpeedTestInfo().toJsObjectMap())
    }
}
