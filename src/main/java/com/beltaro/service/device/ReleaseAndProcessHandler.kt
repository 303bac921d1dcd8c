/*
 * Releases the credential record first, whether the result succeeded or failed. It then passes the
 * string result to defaultResultProcess to settle the promise.
 */
package com.beltaro.service.device

import app.result.Result
import com.facebook.react.bridge.Promise
import app.credential.CredentialRecord

class ReleaseAndProcessHandler(private val credentialRecord: CredentialRecord, private val service: DeviceDataService, private val promise: Promise) : (Result<String, Exception>) -> Unit {
    override fun invoke(
        it: Result<String, Exception>
    ) {
        credentialRecord.release()
        service.defaultResultProcess(it, promise)
    }
}
