/*
 * Fetches device info over HTTP for a ConflictType and hands the result to callbacks instead of
 * returning it. getAsdInfo builds the request with AsdRequest.AsdInfoRequest, enqueues it on the
 * inherited okHttpClient, and parses a successful body with Gson into AsdInfoResponse. The other
 * three methods each call getAsdInfo and reduce its Result to a simpler value: the first release
 * doc, a flat list of FirmwareImage, or the latest version. Those three turn any failure into null
 * or an empty list. Every completion runs asynchronously on an OkHttp dispatcher thread, not on
 * the caller's thread.
 */
package com.beltaro.service.device.asdService.interactor

import asdapi.AsdRequest
import asdapi.ConflictType

import base.BaseInteractor as HttpInteractor

import app.result.Result

import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.FirmwareVersion
import com.beltaro.service.device.asdService.error.AsdError
import com.beltaro.service.device.asdService.model.AsdInfoResponse
import com.beltaro.service.device.asdService.model.FirmwareImage
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AsdInfoGetInteractor : HttpInteractor() {

    fun getAsdInfo(asdInfoParams: ConflictType, completion: (Result<AsdInfoResponse, Exception>) -> Unit) {

        val request = AsdRequest.AsdInfoRequest(asdInfoParams).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.logCore.logError(this::class.java.simpleName, "failed with error: $e")
                completion(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read as text before the status check, so it is consumed on both
                // branches; OkHttp allows string() to be read only once per response.
                val asdInfoStr = response.body!!.string()
                if (response.isSuccessful) {
                    // The TypeToken supplies the full generic type that Gson needs to build
                    // AsdInfoResponse.
                    val statusType = object : TypeToken<AsdInfoResponse>() {}.type
                    val asdInfoResponse = try {
                        GsonUtils.defaultGson.fromJson<AsdInfoResponse>(asdInfoStr, statusType)
                    } catch (e: Exception) {
                        Logger.logCore.logError(this::class.java.simpleName, "getAsdInfo parse failed with error: $e")
                        completion(Result.failure(e))
                        // Returning here ends onResponse after the failure is reported, so
                        // completion is called exactly once and never also with a success.
                        return
                    }
                    Logger.logCore.logDebug(this::class.java.simpleName, "getAsdInfo success with asdInfoStr $asdInfoStr")
                    completion(Result.success(asdInfoResponse))
                } else {
                    // Any non-2xx status is reported as AsdError.EmptyResponse, and the body text
                    // read above is not passed on to the caller.
                    Logger.logCore.logError(this::class.java.simpleName, "getAsdInfo response body is null")
                    completion(Result.failure(AsdError.EmptyResponse.exception))
                }
            }
        })
    }

    fun getLatestReleaseDoc(asdInfoParams: ConflictType, completion: (AsdInfoResponse.ReleaseDoc?) -> Unit) {
        this.getAsdInfo(asdInfoParams) { result ->
            when (result) {
                is Result.Success -> {
                    // Only firstReleaseDoc of a successful response reaches the caller; the rest
                    // of the response is dropped.
                    completion(result.successValue.firstReleaseDoc)
                }
                is Result.Failure -> {
                    Logger.logCore.logDebug(this@AsdInfoGetInteractor::class.java.simpleName, "failed with error ${result.failureError}")
                    completion(null)
                }
            }
        }
    }

    fun getFirmwareImages(asdInfoParams: ConflictType, completion: (List<FirmwareImage>) -> Unit) {
        this.getAsdInfo(asdInfoParams) { result ->
            when (result) {
                is Result.Success -> {
                    // Each level is flattened in order: metadata, then products, software types,
                    // operating systems, releases and image details. For example, two metadata
                    // entries holding 1 and 2 products give listOfProduct a size of 3, and the
                    // same joining happens at each deeper level.
                    val listOfProduct = mutableListOf<AsdInfoResponse.Product>()
                    result.successValue.metadata.forEach { listOfProduct.addAll(it.products) }
                    val listOfSoftwareType = mutableListOf<AsdInfoResponse.SoftwareType>()
                    listOfProduct.forEach { listOfSoftwareType.addAll(it.softwareTypes) }
                    val listOfOperatingSystem = mutableListOf<AsdInfoResponse.OperatingSystem>()
                    listOfSoftwareType.forEach { listOfOperatingSystem.addAll(it.operatingSystems) }
                    val listOfRelease = mutableListOf<AsdInfoResponse.Release>()
                    listOfOperatingSystem.forEach { listOfRelease.addAll(it.releases) }

                    val listOfImageDetail = mutableListOf<AsdInfoResponse.ImageDetail>()
                    // Only the entries returned by imageDetailsWithoutDeleted are collected from
                    // each release.
                    listOfRelease.forEach { listOfImageDetail.addAll(it.imageDetailsWithoutDeleted) }

                    // Each image detail yields one FirmwareImage. pid, vid, serialNo and mdfid
                    // come from the request params and transId comes from the response, so every
                    // image in the list shares these values. A null imageGuid or imageDescription
                    // becomes "".
                    val firmwareImages = listOfImageDetail.map {
                        FirmwareImage().apply {
                            pid = asdInfoParams.pid
                            vid = asdInfoParams.vid
                            serialNo = asdInfoParams.serialNo
                            mdfid = asdInfoParams.mdfid
                            transId = result.successValue.metadataTransId
                            imageGuid = it.imageGuid ?: ""
                            imageName = it.name
                            imageSize = it.size
                            imageDescription = it.imageDescription ?: ""
                        }
                    }
                    completion(firmwareImages)
                }
                is Result.Failure -> {
                    Logger.logCore.logDebug(this@AsdInfoGetInteractor::class.java.simpleName, "failed with error: ${result.failureError}")
                    // A failed call yields an empty list, which the caller cannot tell apart from
                    // a response that has no images.
                    completion(listOf())
                }
            }
        }
    }

    fun getLatestFirmwareVersion(asdInfoParams: ConflictType, completion: (FirmwareVersion?) -> Unit) {
        this.getAsdInfo(asdInfoParams) { result ->
            when (result) {
                is Result.Success -> {
                    val lastestReleaseVersion = result.successValue.lastestReleaseVersion
                    // A null version and an empty version both produce null. return@getAsdInfo
                    // exits the lambda, so completion is not called a second time on the line
                    // below.
                    if (lastestReleaseVersion == null || lastestReleaseVersion.isEmpty()) {
                        return@getAsdInfo completion(null)
                    }
                    completion(lastestReleaseVersion)
                }
                is Result.Failure -> {
                    // This failure is logged as an error, while the other two wrappers log their
                    // failures at debug level.
                    Logger.logCore.logError(this@AsdInfoGetInteractor::class.java.simpleName, "getLastestFirmwareVersion failed with error ${result.failureError}")
                    completion(null)
                }
            }
        }
    }
}
