/*
 * Stands in for the self-signed certificate a network device serves: a key and an X.509
 * certificate for 127.0.0.1, made at run time with plain JDK APIs, and trusted the way a phone
 * trusts a device it was told to: the certificate is added to this process's default trust store
 * (the JDK's own anchors plus this one). The same key and certificate serve every device stand-in
 * of the process.
 */
package devices

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LoopbackCertificate {
    private val password = "standin".toCharArray()
    private val dir = File(System.getProperty("java.io.tmpdir"), "device-standin-${ProcessHandle.current().pid()}")

    /** The key store holding the key and certificate, made once per process. */
    private val keyStore: KeyStore by lazy {
        val file = File(dir, "device.p12")
        val store = KeyStore.getInstance("PKCS12")
        if (file.exists()) {
            file.inputStream().use { store.load(it, password) }
        } else {
            store.load(null, password)
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            store.setKeyEntry("device", keys.private, password, arrayOf(certificate(keys.public.encoded, keys.private)))
            dir.mkdirs()
            file.outputStream().use { store.store(it, password) }
        }
        trust(store.getCertificate("device") as X509Certificate)
        store
    }

    /** Makes the key store (and so trusts the certificate in the process's default trust store) if not done yet. */
    fun install() {
        keyStore
    }

    /** A TLS server context serving the certificate. */
    fun serverContext(): SSLContext {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    /** Makes the default trust store of the process the JDK's anchors plus [certificate]. */
    private fun trust(certificate: X509Certificate) {
        val file = File(dir, "trust.p12")
        if (System.getProperty("javax.net.ssl.trustStore") == file.path) return
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, password) }
        val jdk = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (jdk.exists()) {
            val anchors = KeyStore.getInstance(KeyStore.getDefaultType())
            jdk.inputStream().use { anchors.load(it, null) }
            for (alias in anchors.aliases()) trust.setCertificateEntry(alias, anchors.getCertificate(alias))
        }
        trust.setCertificateEntry("device-standin", certificate)
        file.outputStream().use { trust.store(it, password) }
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        System.setProperty("javax.net.ssl.trustStore", file.path)
    }

    /** A self-signed certificate for 127.0.0.1 (EC P-256, SHA-256), in DER. */
    private fun certificate(publicKey: ByteArray, privateKey: PrivateKey): X509Certificate {
        val ecdsaWithSha256 = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02)))
        val name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)), der(0x0C, "127.0.0.1".toByteArray()))))
        val time = SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        val validity = der(0x30, der(0x17, time.format(Date(now - 86_400_000L)).toByteArray()),
            der(0x17, time.format(Date(now + 3_650L * 86_400_000L)).toByteArray()))
        val subjectAltName = der(0x30, der(0x06, bytes(0x55, 0x1D, 0x11)), der(0x04, der(0x30, der(0x87, bytes(127, 0, 0, 1)))))
        val basicConstraints = der(0x30, der(0x06, bytes(0x55, 0x1D, 0x13)), der(0x04, der(0x30, der(0x01, bytes(0xFF)))))
        val tbs = der(0x30,
            der(0xA0, der(0x02, bytes(2))),
            der(0x02, BigInteger.valueOf(now).toByteArray()),
            ecdsaWithSha256, name, validity, name, publicKey,
            der(0xA3, der(0x30, subjectAltName, basicConstraints)))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(tbs)
            sign()
        }
        val encoded = der(0x30, tbs, ecdsaWithSha256, der(0x03, bytes(0), signature))
        return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate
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
