/*
 * Bridges site networking to JavaScript. setupCBDApi registers a SiteConfig whose retryClient is
 * built with ignoreCert = true. getCertFileAndSaveWithCaUri then downloads certificate bytes
 * through that retryClient, checks their SHA-256 against the caller's value, saves them per
 * hostname and rebuilds the site's httpClient. setupCBDApi also rebuilds httpClient when a cert
 * file for the host already exists. request hands mapped params to DataServiceClient, and
 * PromiseResultHandler settles the promise. AppException failures go through rejectCBDError so
 * they keep their code and localization key.
 */
package com.beltaro.dal.dataService.network

import app.result.Result
import cisco.api.SiteConfig
import cisco.api.SiteRegistry
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.beltaro.common.utility.extension.sha256
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger as Logger
import errors.AppException
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import site.SiteRepository

class DataService(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    val TAG: String = DataService::class.java.getSimpleName()
  }

  override fun getName(): String {
    return "DataService"
  }

  /**
   * Rejects with the numeric code as a string, the message, the exception and a map holding
   * jsLocalizationKey, so JavaScript receives all four together.
   */
  fun rejectCBDError(error: AppException, promise: Promise) {
    val params = Arguments.createMap()
    params.putString("jsLocalizationKey", error.jsLocalizationKey)

    promise.reject(error.code.toString(), error.message, error, params)
  }

  /**
   * AppException takes the coded path above; any other exception is rejected as-is, with no custom
   * code or map.
   */
  fun rejectError(error: Exception, promise: Promise) {
    if (error is AppException) {
      rejectCBDError(error, promise)
    } else {
      promise.reject(error)
    }
  }

  @ReactMethod
  fun setupCBDApi(siteId: String, hostname: String, port: String) {

    // A hit only updates the port here; retryClient is not rebuilt, so it keeps the client created
    // at first registration.
    val cachedSite = SiteRegistry.find(hostname, siteId)
    if (cachedSite != null && cachedSite.siteId == siteId) {
      cachedSite.port = port
      val message = "setupCBDApi already finished for $siteId $hostname"
      Logger.logCore.logWarning(DataService::class.java.simpleName, message)
    } else {
      val info = SiteConfig(siteId = siteId, hostname = hostname, port = port)

      // This retryClient, built with ignoreCert = true, is the client getCertFileAndSaveWithCaUri
      // uses for the certificate download.
      info.retryClient = createApiClient(info = info, ignoreCert = true)
      SiteRegistry.register(info)
      val message = "setupCBDApi updated for $siteId $hostname"
      Logger.logCore.logWarning(DataService::class.java.simpleName, message)
    }

    // This runs after either branch. When a cert file for the hostname already exists, the site is
    // looked up again, because it may have just been registered, and it gets an httpClient built
    // with the default ignoreCert.
    val file = DataServiceClient.getCertFilePath(context = reactApplicationContext, hostname = hostname)
    if (file != null) {
      val fileMessage = "setupCBDApi cert file $file exists already"
      Logger.logCore.logWarning(DataService::class.java.simpleName, fileMessage)
      val site = SiteRegistry.find(hostname, siteId)
      if (site != null) site.httpClient = createApiClient(site)
    }
  }

  @ReactMethod
  fun deleteCBDApiInfo(hostname: String, siteId: String, promise: Promise) {
    // The registry entry is removed first, whatever the outcome. The cert file is shared per
    // hostname, so it is deleted only when the repository lists no site on that host. The promise
    // resolves true if the file is kept, otherwise with deleteCertFile's result.
    SiteRegistry.remove(hostname, siteId)
    SiteRepository().fetchCbdSites(filter = hashMapOf()) { result ->
      when (result) {
        is Result.Success -> {
          val existingSite = result.successValue.firstOrNull { it.host == hostname }
          if (existingSite != null) {
            val message = "deleteCBDApiInfo another site with the hostname $hostname exists. cert file kept."
            Logger.logCore.logWarning(DataService::class.java.simpleName, message)
            promise.resolve(true)
          } else {
            val cert = DataServiceClient.deleteCertFile(context = reactApplicationContext, hostname = hostname)
            promise.resolve(cert)
          }

        }
        is Result.Failure -> rejectError(result.failureError, promise)
      }
    }
  }

  @ReactMethod
  fun getCertFileAndSaveWithCaUri(params: ReadableMap, sha256: String, promise: Promise) {
    val endpoint = DataServiceClient.buildEndpointFromParams(params = params)

    if (endpoint != null) {
      val host = endpoint.host
      val site = SiteRegistry.find(host, endpoint.siteId)
      if (site == null) {
        Logger.logCore.logVerbose(DataService::class.java.simpleName, "getCertFileAndSave info not found")
        rejectCBDError(NetworkError.NetworkNotFound.exception, promise)
      } else {
        // The port saved at setup overrides any port the params produced.
        endpoint.port = site.port
        val requestWithCaUri = DataServiceClient.buildRequest(endpoint)

        // createApiClient can return null, so a missing retryClient rejects and returns before any
        // call is made.
        val handler = site.retryClient ?: return rejectCBDError(NetworkError.NetworkNotFound.exception, promise)
        handler.newCall(requestWithCaUri).enqueue(object : Callback {
          override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            val message = "getCertFileAndSaveWithCaUri with error ${e.localizedMessage}"
            Logger.logCore.logVerbose(this.javaClass.simpleName, message)

            rejectError(e, promise)
          }

          override fun onResponse(call: Call, response: Response) {
            // use closes the response on every path through this block.
            response.use {
              if (!response.isSuccessful) {
                val responseCode = response.code
                val responseMessage = response.message
                // Non-2xx replies reject directly with the HTTP code and an exception built from
                // the body text, bypassing rejectError.
                val body = response.body!!.string()
                val message = "getCertFileAndSaveWithCaUri error code: $responseCode message:$responseMessage body:${body}"
                Logger.logCore.logWarning(this.javaClass.simpleName, message)
                promise.reject(
                  responseCode.toString(),
                  responseMessage,
                  NetworkError.createException(responseCode, "FailedRequest", body)
                )
              } else {
                try {
                  val data = response.body!!.bytes()
                  // The download is accepted only on exact string equality with the caller's hash,
                  // so the expected value must match the sha256 extension's format and letter
                  // case.
                  if (sha256 == data.sha256()) {
                    val file = DataServiceClient.saveCertDataToFile(context = reactApplicationContext, hostname = host, data = data)
                    // httpClient is rebuilt only after the file is saved, with ignoreCert left
                    // false; retryClient stays as set up.
                    site.httpClient = createApiClient(info = site)
                    promise.resolve(file)
                  } else {
                    Logger.logCore.logVerbose(
                      this.javaClass.simpleName,
                      "getCertFileAndSaveWithCaUri invalid sha256 of the cert data"
                    )
                    rejectCBDError(NetworkError.InvalidCertFile.exception, promise)
                  }
                } catch (e: Exception) {
                  e.printStackTrace()
                  val message = "getCertFileAndSaveWithCaUri with error ${e.localizedMessage}"
                  Logger.logCore.logVerbose(this.javaClass.simpleName, message)

                  rejectError(e, promise)
                }
              }
            }

          }
        })

      }
    } else {
      Logger.logCore.logVerbose(DataService::class.java.simpleName, "getCertFileAndSave endpoint not found")
      rejectCBDError(NetworkError.NetworkNotFound.exception, promise)
    }
  }

  @ReactMethod
  fun request(params: ReadableMap, promise: Promise) {
    val endpoint = DataServiceClient.buildEndpointFromParams(params = params)
    if (endpoint != null) {
      // PromiseResultHandler settles the promise later and needs this service for its rejection
      // helpers.
      DataServiceClient.request(endpoint, completion = PromiseResultHandler(promise = promise, service = this))
    } else {
      val message = "request failed with params:$params"
      Logger.logCore.logVerbose(DataService::class.java.simpleName, message)
      rejectCBDError(NetworkError.NetworkNotFound.exception, promise)
    }
  }

  /**
   * Within this class, only setupCBDApi's retryClient passes ignoreCert = true.
   */
  fun createApiClient(info: SiteConfig, ignoreCert: Boolean = false): OkHttpClient? {
    return DataServiceClient.createApiClient(context = reactApplicationContext, info = info, ignoreCert)
  }


}
