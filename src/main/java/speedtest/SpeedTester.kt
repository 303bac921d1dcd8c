/*
 * Runs an ndt7 download-and-upload speed test and gathers progress into a SpeedTestInfo that
 * callers read with getSpeedTestInfo. The inner TestCallback receives library events, turns byte
 * counts into a speed and forwards it to the update methods. Those methods add speed samples at a
 * limited rate and keep at most 50 per direction. Latency comes from the first download
 * measurement. A finished download phase goes to onError, which acts only when there is an error,
 * and other test kinds go to updateCompleted. reset is needed between runs because start does not
 * clear earlier speed lists.
 */
package speedtest

import com.beltaro.service.networktool.speedTest.SpeedTestInfo
import com.dravifen.CiscoLogger as AppLogger
import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.models.AppInfo
import net.measurementlab.ndt7.android.models.ClientResponse
import net.measurementlab.ndt7.android.models.Measurement
import network.client.ClientFactory
import okhttp3.OkHttpClient

/**
 * Performs a speed test and provides updates while running using a callback.
 */
class SpeedTester {

    /**
     * One NDTTest subclass is built per SpeedTester and reused by every start and stop call.
     */
    private val callback = TestCallback(ClientFactory.createClient())
    private var speedTestInfo: SpeedTestInfo = SpeedTestInfo()
    private var startTime: Long = 0L

    private var bytesCount: Long = 0

    /**
     * Provides updated speed test information.
     * @return SpeedTestInfo object containing the current speed test parameters.
     */
    fun getSpeedTestInfo() = speedTestInfo

    /**
     * Resets all speed test variables and counters.
     */
    fun reset() {
        // Replaces the whole SpeedTestInfo object, so a reference taken earlier from
        // getSpeedTestInfo keeps the old values.
        speedTestInfo = SpeedTestInfo()
        startTime = 0L
        bytesCount = 0L
    }

    /**
     * Starts the speed test.
     */
    fun start() {
        AppLogger.logDebug(this.javaClass.simpleName, "SpeedTester runSpeedTest")

        speedTestInfo.speedTestCompleted = false
        // Latency is cleared so that updateLatency accepts the first measurement of this run.
        speedTestInfo.latency = 0

        callback.startTest(NDTTest.TestType.DOWNLOAD_AND_UPLOAD)
    }

    /**
     * Stops an ongoing speed test.
     */
    fun stop() {
        callback.stopTest()
    }



    fun updateCompleted(error: Throwable?) {
        // Completion is set even when there is an error; a null message is stored as an empty
        // string.
        speedTestInfo.speedTestCompleted = true

        if(error != null) {
            val errorMessage = "updateCompletedAndError with error:${error.localizedMessage}"
            AppLogger.logDebug(this.javaClass.simpleName, errorMessage)

            speedTestInfo.error = error.localizedMessage ?: ""
        }
    }

    fun updateLatency(latency: Int) {
        // Only the first latency is kept; 0 means not yet set, so the caller clamps values to at
        // least 1.
        if (speedTestInfo.latency == 0) {
            speedTestInfo.latency = latency

            val latencyMessage = "updateLatency to $latency"
            AppLogger.logDebug(this.javaClass.simpleName, latencyMessage)
        }
    }

    fun updateDownloadProgress(progress: Double, speed: Double) {
        val updateMessage = "SpeedTester updateDownloadProgressInfo progress:${progress}%, speed:${speed} Mbps"
        AppLogger.logDebug(this.javaClass.simpleName, updateMessage)


        val currentTime = System.currentTimeMillis()
        speedTestInfo.downloadFractionCompleted = progress

         // A sample is added when progress rose by more than 1 or when at least 500 ms have passed
         // since the last sample. Example: last sample at 1000 ms with unchanged progress, so a
         // call at 1400 ms adds none and a call at 1500 ms adds one.
         if ((progress - speedTestInfo.prevDownloadFractionCompleted) > 1
            || ((currentTime - speedTestInfo.prevDownloadTime) >= 500)
        ) {
            val deltaUpdateMessage = "SpeedTester updateDownloadProgressInfo progress update delta progress:${progress - speedTestInfo.prevDownloadFractionCompleted}%, deltaTime:${currentTime - speedTestInfo.prevDownloadTime} ms"
            AppLogger.logDebug(this.javaClass.simpleName, deltaUpdateMessage)

            //add speed
            speedTestInfo.downloadSpeeds.add(speed)
            //keep only the last 50 speeds
            if(speedTestInfo.downloadSpeeds.size > 50) {
                speedTestInfo.downloadSpeeds.removeFirst()
            }
            speedTestInfo. prevDownloadTime = currentTime
            speedTestInfo.prevDownloadFractionCompleted = progress
        }
    }

    /**
     * Same sampling rule as download, but with separate upload timestamps and progress.
     */
    fun updateUploadProgress(progress: Double, speed: Double) {
        val updatedMessage = "SpeedTester updateUploadProgressInfo progress:${progress}%, speed:${speed} Mbps"
        AppLogger.logDebug(this.javaClass.simpleName, updatedMessage)

        val currentTime = System.currentTimeMillis()

        speedTestInfo.uploadFractionCompleted = progress

        if ((progress - speedTestInfo.prevUploadFractionCompleted) > 1
            || ((currentTime - speedTestInfo.prevUploadTime) >= 500)
        ) {
            val deltaMessage = "SpeedTester updateUploadProgressInfo progress update delta progress:${progress - speedTestInfo.prevUploadFractionCompleted}%, deltaTime:${currentTime - speedTestInfo.prevUploadTime} ms"
            AppLogger.logDebug(this.javaClass.simpleName, deltaMessage)

            //add speed
            speedTestInfo.uploadSpeeds.add(speed)
            //keep only the last 50 speeds
            if(speedTestInfo.uploadSpeeds.size > 50) {
                speedTestInfo.uploadSpeeds.removeFirst()
            }
            speedTestInfo.prevUploadTime = currentTime
            speedTestInfo.prevUploadFractionCompleted = progress
        }
    }

    fun onError(error: Throwable?) {
        // A null error is ignored; otherwise the message is stored, completion is set and the
        // running test is stopped.
        if(error != null){
            val errorMessage = "updateError with error:${error.localizedMessage}"
            AppLogger.logDebug(this.javaClass.simpleName, errorMessage)

            speedTestInfo.error = error.localizedMessage ?: ""

            speedTestInfo.speedTestCompleted = true

            stop()
        }
    }

    /**
     * Callback called during the different states of the test.
     */
    private inner class TestCallback(client: OkHttpClient) : NDTTest(client) {

        override fun onUploadProgress(ndt7Result: ClientResponse) {
            super.onUploadProgress(ndt7Result)
            val speed = calculateSpeed(ndt7Result.appInfo)

            // Progress is always passed as 1.0, so after the first sample only the 500 ms time
            // window triggers new samples.
            updateUploadProgress(1.0, speed)

        }

        override fun onDownloadProgress(ndt7Result: ClientResponse) {
            super.onDownloadProgress(ndt7Result)
            val speed = calculateSpeed(ndt7Result.appInfo)

            updateDownloadProgress(1.0, speed)
        }

        override fun onFinished(
            ndt7Result: ClientResponse?,
            error: Throwable?,
            testKind: NDTTest.TestType
        ) {
            super.onFinished(ndt7Result, error, testKind)

            val errorMessage = "onFinished ${error?.localizedMessage} $testKind"
            AppLogger.logDebug(this.javaClass.simpleName, errorMessage)

            error?.printStackTrace()

            // Ending without an error leaves speedTestCompleted untouched on the DOWNLOAD path,
            // because onError ignores a null error.
            if(testKind == NDTTest.TestType.DOWNLOAD) {
                onError(error)
            } else {
                updateCompleted(error)
            }
        }

        override fun onMeasurementDownloadProgress(ndt7Measurement: Measurement) {
            super.onMeasurementDownloadProgress(ndt7Measurement)

            val latency = ndt7Measurement.tcpInfo?.minRtt
            latency?.let {
                // minRtt is divided by 1000 and truncated, for example 23456 becomes 23; any value
                // below 2000 gives 0 or 1 and is stored as 1, so latency never stays 0.
                val l = (latency / 1000).toInt()
                updateLatency( if(l > 1) l else 1 )
            }
        }

        override fun onMeasurementUploadProgress(ndt7Measurement: Measurement) {
            // Upload measurements go only to the base class; latency is taken from download
            // measurements alone.
            super.onMeasurementUploadProgress(ndt7Measurement)
        }

        fun calculateSpeed(appInfo: AppInfo): Double {
            return ((appInfo.numBytes * 8) / appInfo.elapsedTime).toDouble()
        }
    }
}
