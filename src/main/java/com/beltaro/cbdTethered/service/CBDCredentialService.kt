/*
 * React Native module that gives JavaScript access to credentials stored per site. Each method
 * asks the CredentialManager singleton for a site identification built from siteId, then reads,
 * writes or clears token and access-key credentials on it, settling the promise exactly once.
 * Reads reject with the DatabaseNotFound exception when a credential is missing, and writes
 * resolve with the store's result.
 */
package com.beltaro.cbdTethered.service

import app.credential.CredentialManager
import app.credential.CredentialOption
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CBDCredentialService(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext)  {

    /**
     * JavaScript finds the module under this name.
     */
    override fun getName(): String {
        return "CBDCredentialService"
    }

    @ReactMethod
    fun getToken(siteId: String, promise: Promise) {
        // promise.resolve returns Unit, so the run branch executes only when getCredential returns
        // null.
        CredentialManager.getInstance().createSiteIdentification(siteId).getCredential(CredentialOption.Token)?.let {
            promise.resolve(it)
        } ?: run {
            promise.reject(DatabaseError.DatabaseNotFound.exception)
        }
    }

    @ReactMethod
    fun setToken(siteId: String, token: String, promise: Promise) {
        promise.resolve(CredentialManager.getInstance().createSiteIdentification(siteId).setCredential(token, CredentialOption.Token))
    }

    @ReactMethod
    fun getAccessKey(siteId: String, promise: Promise) {
        val siteIdentification = CredentialManager.getInstance().createSiteIdentification(siteId)
        val id = siteIdentification.getCredential(CredentialOption.AccessKeyId)
        val secret = siteIdentification.getCredential(CredentialOption.AccessKeySecret)

        // Both parts are required, so a stored id without a secret rejects instead of returning a
        // partial map.
        if (id == null || secret == null) {
            promise.reject(DatabaseError.DatabaseNotFound.exception)
        } else {
            val respond = Arguments.createMap()
            respond.putString("id", id)
            respond.putString("secret", secret)

            promise.resolve(respond)
        }
    }

    @ReactMethod
    fun setAccessKey(siteId: String, accessKeyId: String, accessKeySecret: String, promise: Promise) {
        val siteIdentification = CredentialManager.getInstance().createSiteIdentification(siteId)
        // Both writes always run because each result is stored before the && check. If the id
        // write succeeds and the secret write fails, the promise gets false.
        val id = siteIdentification.setCredential(accessKeyId, CredentialOption.AccessKeyId)
        val secret = siteIdentification.setCredential(accessKeySecret, CredentialOption.AccessKeySecret)

        promise.resolve(id && secret)
    }

    @ReactMethod
    fun removeAccessKey(siteId: String, promise: Promise) {
        val siteIdentification = CredentialManager.getInstance().createSiteIdentification(siteId)

        // This clears every credential for the site through removeAllCredentials, not only the two
        // access-key options.
        siteIdentification.removeAllCredentials()

        // Resolves true whatever the removal did.
        promise.resolve(true)
    }

}
