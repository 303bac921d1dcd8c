package app.credential

/**
 * Credential of one device of a site. It is kept in the site's storage under the site id and the
 * device id (normally the MAC address), so removing the site's credentials removes it as well.
 */
class CredentialRecord(
  private val id: String,
  private val type: CredentialType,
  private val siteId: String,
  private val manager: CredentialManager = CredentialManager.getInstance()
) : CredentialStore {

  override val identifier: Identification
    get() = DoubleIdIdentification(siteId, id, type)

  override val store: SecurePrefs
    get() = manager.getCredentialById(siteId)

  /**
   * True when the record holds every credential part its type requires.
   */
  val isValid: Boolean
    get() = hasRequiredCredentials()

  val isAvailable: Boolean
    get() = hasRequiredCredentials()

  fun getValue(option: CredentialOption): String? = getCredential(option)

  fun setValue(value: String, option: CredentialOption): Boolean = setCredential(value, option)

  fun store(value: String, option: CredentialOption): Boolean = setCredential(value, option)

  fun clear() = removeAllCredentials()

  fun delete() = removeAllCredentials()

  /**
   * The record keeps no open resource (the storage is looked up on each access), so there is
   * nothing to free.
   */
  fun release() {}

  fun close() = release()

  companion object {
    private const val MASTER_AP_ID = "masterAp"

    /**
     * The one credential shared by the master access point of a site.
     */
    fun getMasterApDeviceCredential(type: CredentialType, siteId: String): CredentialRecord {
      return CredentialRecord(MASTER_AP_ID, type, siteId)
    }
  }
}
