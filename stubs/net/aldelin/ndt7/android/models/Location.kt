// Stand-in for the ndt7 Android client library (package renamed net.aldelin), which is not on Maven Central.
package net.aldelin.ndt7.android.models

import com.google.gson.annotations.SerializedName

/**
 * Where a located test server stands.
 */
data class Location(
    @SerializedName("city") val city: String?,
    @SerializedName("country") val country: String?
)
