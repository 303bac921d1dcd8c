// Stand-in for the ndt7 Android client library, which is not on Maven Central.
package net.measurementlab.ndt7.android.models

import com.google.gson.annotations.SerializedName

/**
 * What the client itself counted: elapsedTime in microseconds since the test began, numBytes the
 * bytes received (download) or sent (upload) so far.
 */
data class AppInfo(
    @SerializedName("ElapsedTime") val elapsedTime: Long,
    @SerializedName("NumBytes") val numBytes: Double
)
