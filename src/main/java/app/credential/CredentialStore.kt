/*
 * Reads and writes credential parts in a SecurePrefs store, using keys that the Identification
 * builds from its identifier, type and option. Each operation first asks for the key. If the
 * credential type does not allow the option, the key is null: writes return false, reads return
 * null and removals do nothing, and each of these logs a warning. Completeness checks and bulk
 * removal are driven by the type's option set.
 */
package app.credential

import com.dravifen.CiscoLogger

/**
 * protocol that using an [Identification] with a [SecurePrefs] to access sensitive information
 */
interface CredentialStore {
  val identifier: Identification
  val store: SecurePrefs

  /**
   * Returns whatever the store's putString reports; in that call the value comes before the key.
   */
  fun setCredential(value: String, option: CredentialOption): Boolean {
    val key = identifier.getIdentifierFor(option)
    return if (key != null) {
      store.putString(value, key)
    } else {
      CiscoLogger.logWarning(CredentialStore::class.java.simpleName, "set or update credential[${identifier.identifier}] with option[${option.name}] failed")
      false
    }
  }

  fun getCredential(option: CredentialOption): String? {
    val key = identifier.getIdentifierFor(option)
    return if (key != null) {
      store.getString(key)
    } else {
      CiscoLogger.logWarning(CredentialStore::class.java.simpleName, "Credential[${identifier.identifier}] with credentialType[${identifier.type.name}]do not support option [${option.name}]")
      null
    }
  }

  fun removeOption(withOption: CredentialOption) {
    val key = identifier.getIdentifierFor(withOption)
    if (key != null) {
      store.removeKey(key)
    } else {
      CiscoLogger.logWarning(CredentialStore::class.java.simpleName, "remove credential[${identifier.identifier}] with option [${withOption.name}] failed")
    }
  }

  /**
   * Checks only that the keys exist, not what they hold. Session needs just user name and
   * password, so a missing SessionId still counts as complete, and AccessKey ignores Token.
   */
  fun hasRequiredCredentials(): Boolean {
    return when (identifier.type) {
      CredentialType.Basic, CredentialType.Session -> {
        isCredentialPresent(CredentialOption.UserName) && isCredentialPresent(CredentialOption.Password)
      }
      CredentialType.PasswordOnly -> isCredentialPresent(CredentialOption.Password)
      CredentialType.AccessKey -> isCredentialPresent(CredentialOption.AccessKeyId) && isCredentialPresent(CredentialOption.AccessKeySecret)
    }
  }

  operator fun get(option: CredentialOption): String? = getCredential(option)

  fun set(value: String, option: CredentialOption): Boolean = setCredential(value, option)

  fun exists(): Boolean = hasRequiredCredentials()

  fun removeAllCredentials() {
    // Every option in the type's set has a key, so each one is removed. Keys written under the
    // same identifier by another type differ in the type name and stay.
    identifier.type.options.forEach { removeOption(it) }
  }

  private fun isCredentialPresent(option: CredentialOption): Boolean {
    val key = identifier.getIdentifierFor(option)
    return if (key != null) {
      store.hasKey(key)
    } else {
      false
    }
  }
}
