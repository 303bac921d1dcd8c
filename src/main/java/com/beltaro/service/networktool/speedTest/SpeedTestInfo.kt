/*
 * Holds speed-test progress and speed samples, and converts them into a React Native map for
 * JavaScript. The averages are worked out from the sample lists only when a map is built.
 * toJsObjectMap copies every exported field while holding the write lock. The prev* fields are not
 * exported.
 */
package com.beltaro.service.networktool.speedTest

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

class SpeedTestInfo : JsObjectable {
    var latency: Int = 0
    var downloadSpeeds: MutableList<Double> = mutableListOf()
    var uploadSpeeds: MutableList<Double> = mutableListOf()
    var downloadFractionCompleted: Double = 0.0
    var uploadFractionCompleted: Double = 0.0
    /**
     * Starts true, so a new instance counts as finished; SpeedTestService only starts a run while
     * this is true.
     */
    var speedTestCompleted: Boolean = true
    var error: String = ""


    /**
     * Time and fraction from the previous progress update; these are not included in
     * toJsObjectMap.
     */
    var prevDownloadTime: Long = 0
    var prevDownloadFractionCompleted: Double = 0.0
    var prevUploadTime: Long = 0
    var prevUploadFractionCompleted: Double = 0.0
    /**
     * Taken in exclusive (write) mode by toJsObjectMap, so other holders of this lock are shut out
     * while it copies.
     */
    private val lock = ReentrantReadWriteLock()

    companion object {
        const val maxSpeedSize = 50
    }



    /**
     * Arithmetic mean, e.g. [10.0, 20.0, 30.0] gives 60/3 = 20.0; an empty list returns 0.0
     * instead of the NaN that 0/0 would give.
     */
    private val averageDownloadSpeed: Double
        get() {
            if (downloadSpeeds.isEmpty()) { return 0.0 }
            return downloadSpeeds.sum() / downloadSpeeds.size
        }

    private val averageUploadSpeed: Double
        get() {
            if (uploadSpeeds.isEmpty()) { return 0.0 }
            return uploadSpeeds.sum() / uploadSpeeds.size
        }

    private enum class JsKey(val key: String) {
        Latency("latency"),
        AverageDownloadSpeed("averageDownloadSpeed"),
        AverageUploadSpeed("averageUploadSpeed"),
        DownloadSpeeds("downloadSpeeds"),
        DownloadFractionCompleted("downloadFractionCompleted"),
        SpeedTestCompleted("speedTestCompleted"),
        UploadSpeeds("uploadSpeeds"),
        UploadFractionCompleted("uploadFractionCompleted"),
        Error("error"),
    }

    override fun toJsObjectMap(): ReadableMap {
        val map = Arguments.createMap()
        // The lists are walked while the lock is held, so a writer using the same lock cannot
        // change them partway through the copy.
        lock.write {
            map.putInt(JsKey.Latency.key, latency)
            map.putDouble(JsKey.AverageDownloadSpeed.key, averageDownloadSpeed)
            map.putDouble(JsKey.AverageUploadSpeed.key, averageUploadSpeed)

            // Copied one element at a time because a bridge WritableArray cannot take a Kotlin
            // list directly.
            val downloadSpeedArray = Arguments.createArray()
            for (speed in downloadSpeeds) {
                downloadSpeedArray.pushDouble(speed)
            }
            map.putArray(JsKey.DownloadSpeeds.key, downloadSpeedArray)
            map.putDouble(JsKey.DownloadFractionCompleted.key, downloadFractionCompleted)

            map.putBoolean(JsKey.SpeedTestCompleted.key, speedTestCompleted)

            val uploadSpeedArray = Arguments.createArray();
            for (speed in uploadSpeeds) {
                uploadSpeedArray.pushDouble(speed)
            }
            map.putArray(JsKey.UploadSpeeds.key, uploadSpeedArray)
            map.putDouble(JsKey.UploadFractionCompleted.key, uploadFractionCompleted)
            map.putString(JsKey.Error.key, error)
        }
        return map
    }
}
