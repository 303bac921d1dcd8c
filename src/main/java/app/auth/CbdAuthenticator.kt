/*
 * Exposes one site's access-key credentials as a CredentialStore, naming them by siteId together
 * with "cbd" and reading them from the credential manager.
 */
package app.auth

import app.credential.CredentialManager
import app.credential.CredentialStore
import app.credential.CredentialType
import app.credential.DoubleIdIdentification
import app.credential.Identification
import app.credential.SecurePrefs

class CbdAuthenticator(private val siteId: String, private val credentialManager: CredentialManager = CredentialManager.getInstance()) : CredentialStore {

    /**
     * Both getters build or fetch anew on every read, and nothing is cached.
     */
    override val identifier: Identification
        get() = DoubleIdIdentification(siteId, "cbd", CredentialType.AccessKey)

    override val store: SecurePrefs
        get() = credentialManager.getCredentialById(siteId)

    companion object

}
