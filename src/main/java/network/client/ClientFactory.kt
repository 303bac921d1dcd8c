/*
 * Builds OkHttp clients whose connect, read and write timeouts are given in seconds, each
 * defaulting to 10.
 */
package network.client

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object ClientFactory {
    /**
     * Returns an OkHttpClient with the given timeouts, in seconds.
     */
    fun createClient(connectTimeout: Long = 10L, readTimeout: Long = 10L, writeTimeout: Long = 10L): OkHttpClient {
        // Each timeout covers a separate phase, and a value of 0 means no timeout for that phase.
        return OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .build()
    }
}
