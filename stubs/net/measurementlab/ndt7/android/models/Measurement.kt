// Stand-in for the ndt7 Android client library, which is not on Maven Central.
package net.measurementlab.ndt7.android.models

import com.google.gson.annotations.SerializedName

/**
 * A measurement the ndt7 server sends as a text message during a test.
 */
data class Measurement(
    @SerializedName("TCPInfo") val tcpInfo: TCPInfo?
)

/**
 * Kernel TCP figures of the server side; times are in microseconds.
 */
data class TCPInfo(
    @SerializedName("MinRTT") val minRtt: Long?,
    @SerializedName("RTT") val rtt: Long?
)
