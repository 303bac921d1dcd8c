package app.credential

/**
 * The credential a site uses for its devices, kept in the site's storage under the site id.
 */
class SessionCredential(
  private val siteId: String,
  private val type: CredentialType = CredentialType.Session,
  private val manager: CredentialManager = CredentialManager.getInstance()
) : CredentialStore {

  override val identifier: Identification
    get() = IdIdentification(siteId, type)

  override val store: SecurePrefs
    get() = manager.getCredentialById(siteId)

  fun isValid(): Boolean = hasRequiredCredentials()
}
