/*
 * Fetches firmware download links from a download service and streams the chosen firmware files to
 * local storage while reporting progress. getDownloadUrls calls getDownloadUrlResponse, which
 * sends the link request asynchronously through the base client and parses the JSON reply. It then
 * drops entries that carry an exception before handing the list to the caller. Each remaining
 * FirmwareDownloadInfo can be passed to createDownloadObservable. Subscribing POSTs to the entry's
 * cloud URL on the pinned client, writes the body to the file named by imageNameToSave, and emits
 * whole percentages followed by completion or an error.
 */
package com.beltaro.service.device.asdService.interactor

import base.BaseInteractor
import request.AsdDownloadLinkParams
import request.AsdDownloadLinkRequest
import firmware.FirmwareFiles
import app.result.Result
import cisco.api.ContentType
import cisco.api.HeaderName
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.dataService.network.SecureHttpClients
import com.beltaro.service.device.asdService.AsdRequestInterceptor
import com.beltaro.service.device.asdService.error.AsdError
import com.beltaro.service.device.asdService.model.AsdDownloadResponse
import com.beltaro.service.device.asdService.model.FirmwareDownloadInfo
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as AppLogger
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import io.reactivex.rxjava3.core.ObservableEmitter as RxEmitter
import io.reactivex.rxjava3.core.Observable as RxObservable

class AsdDownloadInteractor : BaseInteractor() {
    // Client used for the firmware downloads themselves: long timeout, pinned certificates
    private val client: OkHttpClient = SecureHttpClients.createBuilderWithTimeout(3600L)
        .certificatePinner(getCertificatePinner())
        .addInterceptor(AsdRequestInterceptor(getTokenHolder()))
        .build()

    /**
     * Sends the link request with enqueue, so this returns at once and completion runs later on
     * OkHttp's callback thread; each path below calls completion exactly once, with either the
     * parsed response or an error.
     */
    fun getDownloadUrlResponse(
        asdDownloadLinkParams: AsdDownloadLinkParams,
        completion: (Result<AsdDownloadResponse, Exception>) -> Unit
    ) {
        val request = AsdDownloadLinkRequest.Builder(asdDownloadLinkParams).build()
        getClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppLogger.logError(
                    javaClass.simpleName,
                    "getDownloadUrl with params $asdDownloadLinkParams failed with error $e"
                )
                completion(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body into memory and closes it; an unsuccessful status
                // or a missing body both fall to the EmptyResponse failure below.
                val asdDownloadStr = response.body?.string()
                if (response.isSuccessful && asdDownloadStr != null) {
                    val listType = object : TypeToken<AsdDownloadResponse>() {}
                    // A parse error is reported as the failure, and the return keeps the success
                    // completion from also running.
                    val downloadResponse = try {
                        GsonUtils.defaultGson.fromJson<AsdDownloadResponse>(asdDownloadStr, listType.type)
                    } catch (e: Exception) {
                        AppLogger.logError(javaClass.simpleName, "getDownloadUrlResponse parse failed with error $e")
                        completion(Result.failure(e))
                        return
                    }
                    AppLogger.logDebug(javaClass.simpleName, "getDownloadUrlResponse success with asdDownloadStr $asdDownloadStr")
                    completion(Result.success(downloadResponse))
                } else {
                    AppLogger.logError(
                        javaClass.simpleName,
                        "getDownloadUrlResponse response body is null"
                    )
                    completion(Result.failure(AsdError.EmptyResponse.exception))
                }
            }
        })
    }

    /**
     * Keeps only entries whose exception field is empty, in their original order; for example,
     * three entries where one carries an exception give a list of two. An empty downloads list
     * yields an empty list rather than an error, so callers must handle having zero usable links.
     */
    private fun getValidDownloadInfos(asdDownloadResponse: AsdDownloadResponse): List<FirmwareDownloadInfo> {
        return when {
            asdDownloadResponse.downloads.isEmpty() -> {
                AppLogger.logDebug(
                    AsdDownloadInteractor::class.java.simpleName,
                    "Firmware download info list is empty"
                )
                emptyList()
            }
            else -> {
                val firmwareDownloadInfos = mutableListOf<FirmwareDownloadInfo>()
                asdDownloadResponse.downloads.forEach {
                    AppLogger.logDebug(AsdDownloadInteractor::class.java.simpleName, "Download info is $it")

                    if (it.exception.isEmpty()) {
                        firmwareDownloadInfos += it
                    } else {
                        AppLogger.logError(
                            AsdDownloadInteractor::class.java.simpleName,
                            "This download url has exceptions, discard it from list"
                        )
                    }
                }
                firmwareDownloadInfos
            }
        }
    }

    /**
     * Maps a successful response through getValidDownloadInfos and passes any transport, status or
     * parse error through unchanged.
     */
    fun getDownloadUrls(
        asdDownloadLinkParams: AsdDownloadLinkParams,
        completion: (Result<List<FirmwareDownloadInfo>, Exception>) -> Unit
    ) {
        getDownloadUrlResponse(asdDownloadLinkParams) { result ->
            when (result) {
                is Result.Success -> {
                    val downloadsUrlsList = getValidDownloadInfos(result.successValue)
                    completion(Result.success(downloadsUrlsList))
                }
                is Result.Failure -> {
                    AppLogger.logError(
                        AsdDownloadInteractor::class.java.simpleName, "getDownloadUrls failed with error ${result.failureError}"
                    )
                    completion(Result.failure(result.failureError))
                }
            }
        }
    }

    /**
     * Each subscription starts a fresh download. The download uses a blocking execute, so the
     * network and file work run on the subscribing thread and should be subscribed on a background
     * scheduler. Observable.create turns exceptions thrown while downloading into onError.
     */
    fun createDownloadObservable(downloadInfo: FirmwareDownloadInfo)= RxObservable.create<Int> {
        downloadFirmware(downloadInfo, this, it)
    }

    companion object {
        /**
         * Uses the instance's pinned client, so the token interceptor and certificate pins apply
         * to the file request as well.
         */
        private fun downloadFirmware(downloadInfo: FirmwareDownloadInfo, interactor: AsdDownloadInteractor, emitter: RxEmitter<Int>) {
            val request = Request.Builder()
                .url(downloadInfo.decodedCloudUrl)
                .addHeader(HeaderName.CONTENT_TYPE.value, ContentType.FORM_URLENCODED.value)
                .post(downloadInfo.cloudUrlBodyParams)
                .build()
            // use closes the response, and with it the body stream, whether the copy finishes or
            // throws.
            interactor.client.newCall(request).execute().use { response -> response.run {
                val body = this.body
                if (this.isSuccessful && body != null) {
                    var totalData = 0.0
                    var percentCompleted = 0
                    var lastProgressReported = 0
                    body.contentLength().let { bodyLength ->
                        AppLogger.logDebug(
                            AsdDownloadInteractor::class.java.simpleName,
                            "${downloadInfo.imageName} response body lenght is $bodyLength"
                        )

                        val input = body.byteStream()
                        // FileOutputStream without append replaces any earlier file of the same
                        // name, and use closes it before onComplete is sent.
                        FileOutputStream(
                            FirmwareFiles.getFile(
                                downloadInfo.imageNameToSave
                            )
                        ).use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            // Reads in chunks of DEFAULT_BUFFER_SIZE until read returns -1,
                            // writing each chunk before reading the next.
                            var n = input.read(buffer)
                            while (n >= 0) {
                                output.write(buffer, 0, n)
                                totalData += n
                                n = input.read(buffer)
                                // Computed in Double so large files cannot overflow; for example,
                                // 8,192 of 200,000 bytes gives 4.096, truncated to 4. After the
                                // last chunk the next read returns -1, so 100 is computed and
                                // emitted in that same iteration before the loop ends.
                                percentCompleted = ((100 * totalData / bodyLength)).toInt()

                                // Report progress only when it advanced by at least one percent
                                if (percentCompleted - lastProgressReported >= 1 || percentCompleted == 100) {
                                    emitter.onNext(percentCompleted)
                                    lastProgressReported = percentCompleted
                                }
                            }
                        }

                        AppLogger.logDebug(
                            InputStream::class.java.simpleName,
                            "downloadFirmwareFromCloudUrl download firmware ${downloadInfo.imageName} from cloudUrl succeed"
                        )
                        FirmwareFiles.getFile(downloadInfo.imageNameToSave).length()
                        // Completion is signalled only after every chunk has been written and the
                        // file stream has been closed.
                        emitter.onComplete()
                    }
                } else {
                    AppLogger.logError(
                        AsdDownloadInteractor::class.java.simpleName,
                        "downloadFirmwareFromCloudUrl download firmware ${downloadInfo.imageName} from cloudUrl failed"
                    )
                    // A non-success status gets the same EmptyResponse error as a missing body, so
                    // subscribers cannot tell the two apart from the error alone.
                    emitter.onError(AsdError.EmptyResponse.exception)
                }
            } }
        }
    }
}
