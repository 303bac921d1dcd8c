// Stand-in for the ndt7 Android client library, which is not on Maven Central.
package net.measurementlab.ndt7.android.models

import com.google.gson.annotations.SerializedName

/**
 * The test URLs of a located server, keyed by scheme and test path.
 */
data class Urls(
    @SerializedName("wss:///ndt/v7/download") val wssDownloadUrl: String?,
    @SerializedName("wss:///ndt/v7/upload") val wssUploadUrl: String?,
    @SerializedName("ws:///ndt/v7/download") val wsDownloadUrl: String?,
    @SerializedName("ws:///ndt/v7/upload") val wsUploadUrl: String?
)
