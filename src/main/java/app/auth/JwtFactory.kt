/*
 * Builds a signed compact JWT from a CbdAuthenticator's stored access key. createJwt reads the key
 * id and secret and puts them into header and claim maps. Each map becomes padding-free URL-safe
 * Base64 through toBase64Json and then toBase64Url. The joined "header.payload" string is signed
 * with HMAC-SHA256 keyed by the secret, and the encoded signature is appended as the third part. A
 * missing credential or a signing failure yields null instead of a token.
 */
package app.auth

import android.util.Base64
import app.credential.CredentialOption
import app.util.AppVersion
import com.beltaro.common.utility.json.GsonUtils
import com.dravifen.CiscoLogger as AppLogger
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class JwtFactory {
    companion object {


        /**
         * Serializes the map with the default Gson, then Base64-encodes its UTF-8 bytes as
         * URL-safe text on one line; any exception is logged at debug level and null is returned.
         */
        private fun toBase64Json(dic: Map<String, Any?>): String? {
            try {
                val jsonString = GsonUtils.Factory.getDefaultGson().toJson(dic)
                val jsonBytes = jsonString.toByteArray(Charsets.UTF_8)
                return Base64.encodeToString(
                    jsonBytes, Base64.URL_SAFE or // Utilize URL-safe encoding
                            Base64.NO_WRAP // Encode as a single line string
                )
            } catch (error: Exception) {
                val errorStr = "base64Encode encode failed with error " + error
                AppLogger.logCore.logDebug(
                    Companion::class.java.simpleName,
                    errorStr
                )

            }
            return null
        }

        /**
         * On URL-safe input only the '=' padding is removed: for example, 5 bytes encode to 8
         * characters ending in one '=', which leaves 7.
         */
        fun toBase64Url(base64: String): String {
            return base64
                .replace("+", "-")
                .replace("/", "_")
                .replace("=", "");
        }

        fun createJwt(cbdCredential: CbdAuthenticator): String? {
            val cid = cbdCredential.identifier.identifier
            // If either credential is absent, the call ends with null before anything is built.
            val accessKeyId: String =
                cbdCredential.getCredential(CredentialOption.AccessKeyId) ?: return null
            val accessKeySecret: String =
                cbdCredential.getCredential(CredentialOption.AccessKeySecret) ?: return null
            val appVersion: String = AppVersion.getVersionName()
            val header = mapOf("alg" to "HS256", "typ" to "JWT", "kid" to accessKeyId)
            val currentTimeSeconds = Date().time / 1000
            // Token lifetime is 30 * 60 = 1800 seconds, so an iat of 1000 gives an exp of 2800.
            val expirationTimeSeconds = Date().time / 1000 + 30 * 60
            val payload = mapOf(
                "iss" to "issuer.vendor.example",
                "cid" to cid,
                "appver" to appVersion,
                "aud" to "audience.vendor.example",
                "iat" to currentTimeSeconds,
                "exp" to expirationTimeSeconds
            )
            val headerJson = toBase64Json(header)!!
            val base64UrlHeader = toBase64Url(headerJson)
            val payloadJson = toBase64Json(payload)!!
            val base64UrlPayload = toBase64Url(payloadJson)
            val toBeSigned = "$base64UrlHeader.$base64UrlPayload"
            var calculatedSignatureBytes: ByteArray
            try {

                val mac = Mac.getInstance("HmacSHA256")
                val secretKeySpec =
                    SecretKeySpec(accessKeySecret.toByteArray(Charsets.UTF_8), "HmacSHA256")
                mac.init(secretKeySpec)
                // Both the key and the signed text are taken as UTF-8 bytes, and the resulting
                // HMAC-SHA256 value is 32 bytes.
                calculatedSignatureBytes = mac.doFinal(toBeSigned.toByteArray(Charsets.UTF_8))
            } catch (error: Exception) {
                val errorStr =
                    ("get calculatedSignatureBytes failed when generateCBDJwk with error "
                            + error)
                AppLogger.logCore.logDebug(
                    Companion::class.java.simpleName,
                    errorStr
                )

                return null
            }

            val signature = Base64.encodeToString(
                calculatedSignatureBytes, Base64.URL_SAFE or  //Utilize URL-safe encoding
                        Base64.NO_WRAP //Encode as a single line string
            )

            val base64UrlSignature = toBase64Url(signature)
            val jwt = "$base64UrlHeader.$base64UrlPayload.$base64UrlSignature"
            return jwt
        }
    }
}
