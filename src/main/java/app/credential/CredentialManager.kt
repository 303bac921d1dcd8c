/*
 * Hands out credential objects and SecurePrefs stores, all bound to one application context in a
 * lazily created shared instance. Device lookups are routed by ContentRules: a master access point
 * gets the site-wide master AP record, and any other device gets its own record keyed by MAC
 * address and site. Removal works through the store that getCredentialById opens for the same id.
 */
package app.credential

import android.content.Context
import app.auth.CbdAuthenticator
import com.beltaro.MainApplication
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.dravifen.CiscoLogger
import device.serial.ContentRules

class CredentialManager constructor(
  private val context: Context = MainApplication.appContext
) {

  fun createSiteIdentification(siteId: String): CbdAuthenticator {
    return CbdAuthenticator(siteId, this)
  }

  /**
   * Always returns a Session-type record; the MAC address picks the record only when the device is
   * not the master access point.
   */
  fun getDeviceCredential(macAddress: String, deviceType: NodeType, siteId: String): CredentialRecord {
    CiscoLogger.logInfo(javaClass.simpleName, "getDeviceCredential macAddress=$macAddress siteId=$siteId deviceType=$deviceType")

    return if (ContentRules.isMasterAccessPoint(macAddress, deviceType)) {
      CredentialRecord.getMasterApDeviceCredential(CredentialType.Session, siteId)
    } else {
      CredentialRecord(macAddress, CredentialType.Session, siteId, this)
    }
  }

  fun getMasterApDeviceCredential(siteId: String): CredentialRecord {
    CiscoLogger.logInfo(javaClass.simpleName, "getMasterApDeviceCredential siteId=$siteId")

    return CredentialRecord.getMasterApDeviceCredential(CredentialType.Session, siteId)
  }

  /**
   * Get the storage with a specific [id]
   */
  fun getCredentialById(id: String): SecurePrefs {
    // Each id gets its own store name, a fixed prefix plus the id, so "siteA" and "siteB" never
    // share entries.
    val credentialStore = SecurePrefs(context, "com.cisco.beltaro.credential." + id)
    return credentialStore
  }

  fun getSiteCredential(siteId: String, type: CredentialType = CredentialType.Session): SessionCredential {
    return SessionCredential(siteId, type, this)
  }

  /**
   * Clears every entry in the store named for siteId, whichever credential type wrote it.
   */
  fun removeCredential(siteId: String) {
    getCredentialById(siteId).clearAll()
  }

  companion object {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls to getInstance still build
     * a single manager.
     */
    private val instance: Lazy<CredentialManager> = lazy { CredentialManager() }

    fun getInstance(): CredentialManager = instance.value
  }
}
