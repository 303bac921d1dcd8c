/*
 * Gson model mapping the JSON keys location, machine and urls to properties.
 */
package net.measurementlab.ndt7.android.models

import com.google.gson.annotations.SerializedName

data class Result(
    @SerializedName("location") val location: Location,
    @SerializedName("machine") val machine: String,
    @SerializedName("urls") val urls: Urls
)
