/*
 * Single shared entry point for firmware lookups and downloads. The three device-based lookups
 * first derive a ConflictType from the device. When one is found, they hand it and the caller's
 * completion to the info interactor. When fromDevice returns null, they log the device's MAC and
 * call the completion right away with an empty list or null. Download links and downloads need no
 * device and go straight to the download interactor.
 */
package com.beltaro.service.device.asdService

import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.FirmwareVersion
import com.beltaro.service.device.asdService.interactor.AsdDownloadInteractor
import com.beltaro.service.device.asdService.interactor.AsdInfoGetInteractor
import com.beltaro.service.device.asdService.model.AsdInfoResponse
import com.beltaro.service.device.asdService.model.FirmwareDownloadInfo
import com.beltaro.service.device.asdService.model.FirmwareImage
import com.dravifen.CiscoLogger as Logger
import asdapi.ConflictType
import io.reactivex.rxjava3.core.Observable as RxObservable
import app.result.Result

object FirmwareAsdManager {

    /**
     * Both interactors are created once with the object and shared by every call made through this
     * manager.
     */
    private val asdInfoInteractor: AsdInfoGetInteractor = AsdInfoGetInteractor()

    private val asdDownloadInteractor: AsdDownloadInteractor = AsdDownloadInteractor()

    fun fetchFirmwareImages(device: Device, completion: (List<FirmwareImage>) -> Unit) {
        val conflictType = ConflictType.fromDevice(device)
        conflictType?.let {
            asdInfoInteractor.getFirmwareImages(it, completion)
        } ?: run {
            Logger.logError(
                FirmwareAsdManager::class.java.simpleName,
                "The required device: ${device.macAddress} information is empty, can not get new firmware image list"
            )
            // The completion is still invoked on this path, so callers never wait for a result
            // that will not come.
            completion.invoke(emptyList())
        }
    }

    fun fetchReleaseDoc(device: Device, completion: (AsdInfoResponse.ReleaseDoc?) -> Unit) {
        val conflictType = ConflictType.fromDevice(device)
        conflictType?.let {
            asdInfoInteractor.getLatestReleaseDoc(it, completion)
        } ?: run {
            Logger.logError(
                FirmwareAsdManager::class.java.simpleName,
                "The required device: ${device.macAddress} information is empty, can not get new firmware image release doc"
            )
            // Callers receive null both here and whenever the interactor reports no doc, so the
            // two cases look the same to them.
            completion.invoke(null)
        }
    }

    fun checkNewFirmware(device: Device, completion: (FirmwareVersion?) -> Unit) {
        val conflictType = ConflictType.fromDevice(device)
        conflictType?.let {
            asdInfoInteractor.getLatestFirmwareVersion(it, completion)
        } ?: run {
            Logger.logError(
                FirmwareAsdManager::class.java.simpleName,
                "The required device: ${device.macAddress} information is empty, can not check new firmware"
            )
            completion.invoke(null)
        }
    }

    fun fetchDownloadLinks(
        firmwareImageInfo: FirmwareImage,
        completion: (Result<List<FirmwareDownloadInfo>, Exception>) -> Unit
    ) {
        // Only the image's asdDownloadLinkParams are forwarded. Success or failure arrives as a
        // Result in the completion.
        asdDownloadInteractor.getDownloadUrls(firmwareImageInfo.asdDownloadLinkParams, completion)
    }

    fun download(downloadInfo: FirmwareDownloadInfo): RxObservable<Int> {
        // The interactor's observable is returned unchanged, and subscribing to it is left to the
        // caller.
        return asdDownloadInteractor.createDownloadObservable(downloadInfo)
    }
}
