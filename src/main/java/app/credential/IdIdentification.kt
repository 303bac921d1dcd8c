/*
 * Identifies a credential by a single id, used unchanged as the identifier.
 */
package app.credential

data class IdIdentification(
  val id: String,
  override val type: CredentialType
): Identification {

  override val identifier: String
    get() {
      return id
    }
}
