/*
 * Stands in for the self-signed certificate a network device serves: a key and an X.509
 * certificate for 127.0.0.1, made at run time with plain JDK APIs, and trusted the way a phone
 * trusts a device it was told to: the certificate is added to this process's default trust store
 * (the JDK's own anchors plus this one). The same key and certificate serve every device stand-in
 * of the process.
 */
package devices

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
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
            val keys = Certificates.keys()
            val certificate = Certificates.certificate("127.0.0.1", keys.public, "127.0.0.1", keys.private,
                Certificates.loopbackAddress, Certificates.authority)
            store.setKeyEntry("device", keys.private, password, arrayOf(certificate))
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
}
