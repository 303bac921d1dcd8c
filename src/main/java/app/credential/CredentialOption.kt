/*
 * Names each credential part; CredentialType decides which parts each type may hold.
 */
package app.credential

enum class CredentialOption {
  UserName,
  Password,
  Token,
  SessionId,
  AccessKeyId,
  AccessKeySecret,
}
