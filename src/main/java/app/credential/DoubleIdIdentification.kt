/*
 * Identifies a credential by two ids joined with an underscore; for example, "a" and "b" give
 * "a_b".
 */
package app.credential

data class DoubleIdIdentification(
  private val firstId: String,
  private val secondId: String,
  override val type: CredentialType
): Identification {
  override val identifier: String
    get() {
      return firstId + "_" + secondId
    }
}
