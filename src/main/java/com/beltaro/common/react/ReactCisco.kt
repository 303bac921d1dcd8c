/*
 * React Native module that lets JS report that it has finished loading, and that stores or reads
 * an old FCM token through AppPrefs. Native code queues work with runWhenReady. Each call starts a
 * thread that polls the shared readiness flag every 200 ms and then posts the block to the main
 * looper. A block runs only after JS calls notifyReactReady, which sets that flag.
 */
package com.beltaro.common.react

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dravifen.CiscoLogger
import app.util.AppPrefs

class ReactCisco(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "ReactCisco"
    }

    companion object {
        /**
         * Volatile so that the polling threads see the write that notifyReactReady makes from
         * another thread.
         */
        @Volatile
        private var isTheReactNativeReady: Boolean = false

        // Waits on a background thread until the JS side is ready, then runs the block on the main thread
        fun runWhenReady(block: () -> Unit) {
            Thread(ReadinessWaiter(block)).start()
        }

        val isReady get() = isTheReactNativeReady

        private class ReadinessWaiter(val block: () -> Unit) : Runnable {
            override fun run() {
                while (!isReady) {
                    CiscoLogger.logCore.logDebug(ReactCisco.Companion::class.java.simpleName, "Waiting for Javascript Loaded")
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        CiscoLogger.logCore.logDebug(ReactCisco.Companion::class.java.simpleName, "is in main thread.")
                    }

                    try {
                        // An interrupt is only printed, and the loop keeps polling until the flag
                        // is set.
                        Thread.sleep(200)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                // Posting to the main looper makes the block run on the UI thread, whatever thread
                // called runWhenReady.
                Handler(Looper.getMainLooper()).post(CallbackPoster(block))
            }
        }

        private class CallbackPoster(val block: () -> Unit) : Runnable {
            override fun run() {
                block.invoke()
            }
        }
    }

    @ReactMethod
    fun setOldFCMToken(fcmToken: String) {
        AppPrefs.setFcmOldToken(reactApplicationContext, fcmToken)
    }

    @ReactMethod
    fun getOldFCMToken(fcmToken: String, promise: Promise) {
            promise.resolve(AppPrefs.getFcmOldToken(reactApplicationContext))
    }

    //Notify the app once the JS finished loading
    @ReactMethod
    fun notifyReactReady() {
        CiscoLogger.logCore.logDebug(ReactCisco::class.java.simpleName, "notifyReactReady isTheReactNativeReady set to true")
        // Nothing shown resets the flag, so later runWhenReady calls pass on their first check.
        isTheReactNativeReady = true
    }
}
