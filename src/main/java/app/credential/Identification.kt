package app.credential

/**
 * Identification is a interface for object will accessing sensitive information
 */
interface Identification {
  /**
   * Identifier that finding the correct credential
   */
  val identifier: String
  /**
   * Type of credential
   */
  val type: CredentialType
  /**
   * Get a Credential part's key, CredentialStore will use the key to find out a valid credential.
   * The key format is identifier.typeName.optionName.credential
   */
  fun getIdentifierFor(withOption: CredentialOption): String? {
    // Returns null for options the type does not support. For example, Token under Session gives
    // null.
    return if (!type.options.contains(withOption)) {
      null
    } else {
      // For example, id "s1", type Session and option Password give
      // "s1.Session.Password.credential". Enum names are used, not raw values.
      identifier + "." + type.name + "." + withOption.name + ".credential"
    }
  }
}
