// Stand-in for the ndt7 Android client library, which is not on Maven Central.
package net.measurementlab.ndt7.android.models

import com.google.gson.annotations.SerializedName

/**
 * Where a located test server stands.
 */
data class Location(
    @SerializedName("city") val city: String?,
    @SerializedName("country") val country: String?
)
