/*
 * Describes one downloadable image from a download response, holding a URL-encoded cloud URL and
 * token plus any per-image errors. Other properties read only the decoded forms. A cloud download
 * needs both values to be non-empty, and the token is sent as a form field named after the
 * X_AUTH_CONTROL header. imageNameToSave maps known image-name prefixes to fixed file names.
 */
package com.beltaro.service.device.asdService.model

import cisco.api.HeaderName
import java.net.URLDecoder
import okhttp3.FormBody
import okhttp3.RequestBody

data class FirmwareDownloadInfo(
    val imageGuid: String,
    val imageName: String,
    private val url: String?,
    private val token: String?,
    val exception: List<AsdDownloadUrlException>
) {
    data class AsdDownloadUrlException(
        val code: String,
        val message: String
    )

    /**
     * A null url or token decodes from an empty string to an empty string, so either one being
     * missing blocks a cloud download.
     */
    val canDownloadFromCloudUrl get() = this.decodedCloudUrl?.isNotEmpty() == true && this.decodedToken?.isNotEmpty() == true

    /**
     * URLDecoder also turns '+' into a space and throws IllegalArgumentException on a malformed
     * percent escape.
     */
    val decodedCloudUrl: String get() = URLDecoder.decode(this.url ?: "", "UTF-8")

    val decodedToken: String get() = URLDecoder.decode(this.token ?: "", "UTF-8")

    val cloudUrlBodyParams: RequestBody get() =
        FormBody.Builder().add(HeaderName.X_AUTH_CONTROL.value, this.decodedToken).build()

    /**
     * The prefix match is case-sensitive. For example, "ap1g8-capwap-ME.tar" is saved as
     * "ap1g8-capwap", while a name matching no prefix is kept unchanged.
     */
    val imageNameToSave: String get() = if (this.imageName.startsWith(cbwRootImagePrefix)) {
        cbwRootImageNameToSave
    }
    else if(this.imageName.startsWith(cbwMeshImagePrefix)) {
        cbwMeshImageNameToSave
    }
    else if(this.imageName.startsWith(cbwWifi6RootImagePrefix)) {
        cbwWifi6RootImageNameToSave
    }
    else if(this.imageName.startsWith(cbwWifi6MeshImagePrefix)) {
        cbwWifi6MeshImageNameToSave
    } else {
        this.imageName
    }

    companion object {
        const val cbwRootImagePrefix = "ap1g5-ME"
        const val cbwMeshImagePrefix = "ap1g5-capwap-ME"
        const val cbwWifi6RootImagePrefix = "ap1g8-ME"
        const val cbwWifi6MeshImagePrefix = "ap1g8-capwap-ME"
        const val cbwRootImageNameToSave = "ap1g5"
        const val cbwMeshImageNameToSave = "ap1g5-capwap"
        const val cbwWifi6RootImageNameToSave = "ap1g8"
        const val cbwWifi6MeshImageNameToSave = "ap1g8-capwap"
    }
}
