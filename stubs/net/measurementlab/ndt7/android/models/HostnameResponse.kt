// Stand-in for the ndt7 Android client library, which is not on Maven Central.
package net.measurementlab.ndt7.android.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of the locate service: the nearest servers first.
 */
data class HostnameResponse(
    @SerializedName("results") val results: List<Result>?
)
