/*
 * Stands in for the certificates of an on-premise management server: its own certificate
 * authority (a self-signed CA certificate, which the server hands out so the app can pin it) and
 * the TLS certificate for 127.0.0.1 that this CA signs. Made at run time with plain JDK APIs, a
 * new CA for each server, trusted by nobody until the app pins it.
 */
package cbd

import devices.Certificates
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

class ServerCertificates {
    private val password = "standin".toCharArray()
    private val caKeys = Certificates.keys()
    private val serverKeys = Certificates.keys()
    private val caName = "Stand-in management server CA"

    /** The CA certificate in DER, as the server serves it. */
    val caDer: ByteArray = Certificates.certificate(caName, caKeys.public, caName, caKeys.private, Certificates.authority).encoded

    /** A TLS server context serving the 127.0.0.1 certificate and its CA. */
    val serverContext: SSLContext = run {
        val server = Certificates.certificate("127.0.0.1", serverKeys.public, caName, caKeys.private, Certificates.loopbackAddress)
        val chain = arrayOf(server, Certificates.decode(caDer))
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
}
