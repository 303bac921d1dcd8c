/*
 * React Native module that finds the latest tech-support archive or log file for a site and
 * reports its path and modification time. It can also delete a site's tech-support files. Both
 * lookup methods build a file name through TechSupportFiles and share getLastShowTechFile. That
 * method resolves with the file details, or with null when the file is absent.
 */
package com.beltaro.service.device

import com.beltaro.common.utility.extension.resolveValid
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dravifen.CiscoLogger as Logger
import device.serial.DownloadFiles
import device.serial.TechSupportFiles
import java.io.File
import java.util.Date

class ShowTechService(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Resolves with a map of createdTime, fileName and filePath when the file exists. A missing
     * file is logged and resolves with null instead of rejecting, so callers must handle null.
     */
    private fun getLastShowTechFile(targetFileName: String, promise: Promise) {
        val targetFile: File = DownloadFiles.instance.getFile(targetFileName)
        if (targetFile.exists()) {
            val d = Date(targetFile.lastModified())
            Logger.logCore.logDebug(
                ShowTechService::class.java.simpleName,
                "File last modified @ : " + targetFile.lastModified() + " " + d
            )

            val resp = Arguments.createMap()
            // createdTime holds the modification time in milliseconds since the epoch, as a
            // decimal string rather than a formatted time.
            resp.putString("createdTime", targetFile.lastModified().toString())
            resp.putString("fileName", targetFileName)
            resp.putString("filePath", targetFile.absolutePath)

            promise.resolveValid(resp)
        } else {
            Logger.logCore.logError(
                ShowTechService::class.java.simpleName,
                "$targetFileName not exists"
            )
            promise.resolve(null)
        }
    }

    override fun getName() = "ShowTechService"

    @ReactMethod
    fun deleteShowTechFiles(siteId: String, promise: Promise) {
        TechSupportFiles.deleteFiles(siteId)
        // Resolves true with no condition once deleteFiles returns.
        promise.resolve(true)
    }

    @ReactMethod
    fun getLastCBDShowTechFile(
        siteId: String,
        hostname: String,
        deviceId: String,
        promise: Promise
    ) {
        val targetZipFileName: String =
            TechSupportFiles.archiveName(siteId, hostname, deviceId)
        getLastShowTechFile(targetZipFileName, promise)
    }

    @ReactMethod
    fun getLastLocalShowTechFile(
        siteId: String,
        pid: String,
        macAddress: String,
        promise: Promise
    ) {
        val targetZipFileName: String =
            TechSupportFiles.logFileName(siteId, pid, macAddress)
        getLastShowTechFile(targetZipFileName, promise)
    }
}
