/*
 * Stands in for the certificates of an on-premise management server: its own certificate
 * authority (a self-signed CA certificate, which the server hands out so the app can pin it) and
 * the TLS certificate for 127.0.0.1 that this CA signs. Made at run time with plain JDK APIs, a
 * new CA for each server, trusted by nobody until the app pins it.
 */
package cbd

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

class ServerCertificates {
    private val password = "standin".toCharArray()
    private val caKeys = keys()
    private val serverKeys = keys()
    private val caName = name("Stand-in management server CA")

    /** The CA certificate in DER, as the server serves it. */
    val caDer: ByteArray = certificate(caName, caKeys, caName, caKeys.private, ca = true).encoded

    /** A TLS server context serving the 127.0.0.1 certificate and its CA. */
    val serverContext: SSLContext = run {
        val chain = arrayOf(certificate(name("127.0.0.1"), serverKeys, caName, caKeys.private, ca = false), decode(caDer))
        val store = KeyStore.getInstance("PKCS12").apply { load(null, password); setKeyEntry("server", serverKeys.private, password, chain) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }.keyManagers
        // The server asks no client for a certificate; its own trust manager keeps the process's default one untouched.
        SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(NoClientTrust), null) }
    }

    private object NoClientTrust : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("no client certificates")
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("not a client")
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    private fun keys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    private fun name(commonName: String) =
        der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)), der(0x0C, commonName.toByteArray()))))

    private fun decode(encoded: ByteArray): Certificate = CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream())

    /** An X.509 v3 certificate (EC P-256, SHA-256): a CA, or a server certificate for 127.0.0.1. */
    private fun certificate(subject: ByteArray, keys: KeyPair, issuer: ByteArray, issuerKey: PrivateKey, ca: Boolean): Certificate {
        val ecdsaWithSha256 = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02)))
        val time = SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        val validity = der(0x30, der(0x17, time.format(Date(now - 86_400_000L)).toByteArray()),
            der(0x17, time.format(Date(now + 3_650L * 86_400_000L)).toByteArray()))
        val extension = if (ca) {
            der(0x30, der(0x06, bytes(0x55, 0x1D, 0x13)), der(0x04, der(0x30, der(0x01, bytes(0xFF)))))
        } else {
            der(0x30, der(0x06, bytes(0x55, 0x1D, 0x11)), der(0x04, der(0x30, der(0x87, bytes(127, 0, 0, 1)))))
        }
        val tbs = der(0x30,
            der(0xA0, der(0x02, bytes(2))),
            der(0x02, BigInteger.valueOf(System.nanoTime()).toByteArray()),
            ecdsaWithSha256, issuer, validity, subject, keys.public.encoded,
            der(0xA3, der(0x30, extension)))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(issuerKey)
            update(tbs)
            sign()
        }
        return decode(der(0x30, tbs, ecdsaWithSha256, der(0x03, bytes(0), signature)))
    }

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
