/*
 * Defines the credential kinds, each with a raw string value and the set of options it may store.
 */
package app.credential

import com.beltaro.common.utility.extension.EnumRawValuable

enum class CredentialType(private val rawType: String) : EnumRawValuable<String> {
  Basic("basic"),
  Session("session"),
  PasswordOnly("passwordOnly"),
  AccessKey("accessKey");

  /**
   * Keys are built only for these options. For example, Session allows SessionId but Basic does
   * not, so Basic gets a null key for it.
   */
  val options: Set<CredentialOption>
    get() = when (this) {
      Basic -> setOf(CredentialOption.UserName, CredentialOption.Password)
      Session -> setOf(CredentialOption.UserName, CredentialOption.Password, CredentialOption.SessionId)
      PasswordOnly -> setOf(CredentialOption.Password)
      AccessKey -> setOf(CredentialOption.AccessKeyId, CredentialOption.AccessKeySecret, CredentialOption.Token)
    }

  override val rawValue: String get() = rawType
}
