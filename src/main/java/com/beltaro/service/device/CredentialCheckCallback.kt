/*
 * After a successful credential check, copies the user name and password held in the session into
 * the credential record and resolves true. It resolves false when either value is missing or the
 * record is unavailable, and rejects when the check itself fails.
 */
package com.beltaro.service.device

import app.credential.CredentialOption
import app.credential.CredentialRecord
import app.result.Result
import com.facebook.react.bridge.Promise
import app.credential.SessionCredential

/**
 * Checks device credential and store the same, if valid
 *
 * @param session
 */
internal class CredentialCheckCallback(
    private val session: SessionCredential,
    private val record: CredentialRecord,
    private val promise: Promise
) : (Result<String, Exception>) -> Unit {

    override fun invoke(result: Result<String, Exception>) {
        when (result) {
            is Result.Success -> {
                val data = result.successValue

                val userName: String? = session[CredentialOption.UserName]
                val password: String? = session[CredentialOption.Password]
                // Values are stored only when both are present and record.isAvailable is true, so
                // a session holding just one of them never writes a partial credential.
                if (userName != null && password != null && record.isAvailable) {
                    record.store(value = userName, option = CredentialOption.UserName)
                    record.store(value = password, option = CredentialOption.Password)
                    promise.resolve(true)
                } else {
                    promise.resolve(false)
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
