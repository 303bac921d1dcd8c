/*
 * Builds OkHttp clients and TLS socket factories. createClient reads one X.509 certificate from a
 * stream into an in-memory key store and derives an X509TrustManager from it. It wraps that trust
 * manager in a TLS SSLContext and builds a client with a 30-second connect timeout, BASIC logging
 * sent to the shared logger, and an auth interceptor keyed by the site id. The trust-manager and
 * socket-factory steps catch their exceptions and return null, so a failure there yields a null
 * client instead of a thrown error. The builder helpers return unbuilt builders that limit
 * connection specs and apply one timeout value to every phase.
 */
package com.beltaro.dal.dataService.network

import cisco.api.AuthInterceptor
import cisco.api.SiteConfig
import app.auth.CbdAuthenticator
import com.dravifen.CiscoLogger as LogManager
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 需要创建安全的OKHttpClient,在这里进行构建
 */
class SecureHttpClients {
    companion object {
        /**
         * Receives each line from the logging interceptor and writes it under the DataService tag.
         */
        private fun logMessage(message: String) {
            var tag = DataService.TAG
            LogManager.logInfo(tag, message)
        }

        /**
         * Creates a new TLS context whose only trust manager is the one given, and returns its
         * socket factory. Any exception is printed and turned into null.
         */
        private fun createSocketFactory(trustManager: TrustManager): SSLSocketFactory? {
            try {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf(trustManager), SecureRandom())
                return sslContext.socketFactory
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Trusts exactly one certificate. load(null) creates an empty key store, the parsed
         * certificate is stored under the alias ca, and the default TrustManagerFactory is
         * initialised from that store.
         */
        private fun loadTrustManager(inputStream: InputStream): X509TrustManager? {
            try {
                val cf = CertificateFactory.getInstance("X.509")

                val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    load(null)
                }
                val certificate = cf.generateCertificate(inputStream)
                ks.setCertificateEntry("ca", certificate)
                inputStream.close()

                val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
                val tmf = TrustManagerFactory.getInstance(tmfAlgorithm).apply {
                    init(ks)
                }
                val trustManagers = tmf.trustManagers

                // The factory must yield exactly one X509TrustManager. Otherwise the
                // IllegalStateException is caught below and the method returns null.
                if (trustManagers.size != 1 || (trustManagers[0] !is X509TrustManager)) {
                    throw IllegalStateException(
                        "Unexpected default trust managers:" + trustManagers.contentToString()
                    )
                }
                return trustManagers[0] as X509TrustManager
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        private fun buildClient(
            trustManager: X509TrustManager,
            info: SiteConfig
        ): OkHttpClient? {
            val loggingInterceptor: HttpLoggingInterceptor =
                HttpLoggingInterceptor { message -> logMessage(message) }
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
            // The authenticator is built from the site id. AuthInterceptor is added after the
            // logging interceptor, and OkHttp runs application interceptors in the order they were
            // added.
            val authenticator = CbdAuthenticator(info.siteId)
            // If the socket factory cannot be created, let is skipped and null is returned.
            return createSocketFactory(trustManager)?.let {
                OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .sslSocketFactory(it, trustManager)
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(AuthInterceptor(authenticator)).build()
            }
        }

        /**
         * Returns null if either the certificate cannot be loaded or the socket factory cannot be
         * built. The stream is read by the certificate parser.
         */
        fun createClient(inputStream: InputStream, info: SiteConfig): OkHttpClient? {
            return loadTrustManager(inputStream)?.let {
                buildClient(it, info)
            }
        }

        /**
         * A socket factory that trusts every certificate; pair it with [TrustAllManager].
         */
        fun trustAllSocketFactory(): SSLSocketFactory = createSocketFactory(TrustAllManager())!!

        /**
         * Passes null key and trust managers, so the provider defaults are used. Unlike
         * createSocketFactory, this method lets getInstance or init failures propagate.
         */
        fun createTls12SocketFactory(): SSLSocketFactory {
            val sslContext = SSLContext.getInstance("TLSv1.2")
            sslContext.init(null, null, SecureRandom())
            return sslContext.socketFactory
        }

        fun createDefaultBuilder(): OkHttpClient.Builder = createBuilderWithTimeout(30)

        /**
         * The same value caps the connect, write, read and whole-call timeouts, so with 30 a whole
         * call is also limited to 30 s. Listing only MODERN_TLS and COMPATIBLE_TLS leaves out
         * CLEARTEXT.
         */
        fun createBuilderWithTimeout(timeoutSeconds: Long): OkHttpClient.Builder {
            return OkHttpClient.Builder()
                .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
        }
    }

    class TrustAllManager : X509TrustManager {
        @Throws(CertificateException::class)
        override fun checkClientTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) {
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate?> {
            return arrayOfNulls(0)
        }
    }

    class AcceptAllHostnameVerifier : HostnameVerifier {
        override fun verify(hostname: String, session: SSLSession): Boolean {
            return true
        }
    }
}
