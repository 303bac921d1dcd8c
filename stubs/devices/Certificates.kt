/*
 * Stand-in certificate maker for the stand-in servers: X.509 v3 certificates (EC P-256 keys,
 * SHA-256 with ECDSA) written out in DER with plain JDK APIs.
 */
package devices

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object Certificates {
    /** The extension naming 127.0.0.1 as the certificate's address. */
    val loopbackAddress = der(0x30, der(0x06, bytes(0x55, 0x1D, 0x11)), der(0x04, der(0x30, der(0x87, bytes(127, 0, 0, 1)))))

    /** The extension marking a certificate authority. */
    val authority = der(0x30, der(0x06, bytes(0x55, 0x1D, 0x13)), der(0x04, der(0x30, der(0x01, bytes(0xFF)))))

    fun keys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    fun decode(encoded: ByteArray) = CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate

    /** A certificate for the common name [subject] holding [publicKey], signed with [issuerKey] in [issuer]'s name, valid from a day ago for ten years. */
    fun certificate(subject: String, publicKey: PublicKey, issuer: String, issuerKey: PrivateKey, vararg extensions: ByteArray): X509Certificate {
        val ecdsaWithSha256 = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02)))
        val time = SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        val validity = der(0x30, der(0x17, time.format(Date(now - 86_400_000L)).toByteArray()),
            der(0x17, time.format(Date(now + 3_650L * 86_400_000L)).toByteArray()))
        val tbs = der(0x30,
            der(0xA0, der(0x02, bytes(2))),
            der(0x02, BigInteger.valueOf(System.nanoTime()).toByteArray()),
            ecdsaWithSha256, name(issuer), validity, name(subject), publicKey.encoded,
            der(0xA3, der(0x30, *extensions)))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(issuerKey)
            update(tbs)
            sign()
        }
        return decode(der(0x30, tbs, ecdsaWithSha256, der(0x03, bytes(0), signature)))
    }

    private fun name(commonName: String) =
        der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)), der(0x0C, commonName.toByteArray()))))

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** One DER element: tag, length, then the parts. */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        val length = when {
            body.size < 0x80 -> bytes(body.size)
            body.size < 0x100 -> bytes(0x81, body.size)
            else -> bytes(0x82, body.size shr 8, body.size and 0xFF)
        }
        return bytes(tag) + length + body
    }
}
