// Stand-in for the ndt7 Android client library (package renamed net.aldelin), which is not on Maven Central.
package net.aldelin.ndt7.android.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of the locate service: the nearest servers first.
 */
data class HostnameResponse(
    @SerializedName("results") val results: List<Result>?
)
