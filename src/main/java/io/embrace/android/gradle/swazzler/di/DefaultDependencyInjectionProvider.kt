package io.embrace.android.gradle.swazzler.di

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Seconds allowed for writing a request body before the call fails.
 */
private const val NETWORK_WRITE_TIMEOUT_SECONDS = 60L

/**
 * Builds the injected services on first use. The [params] are the build's settings; the HTTP client needs none.
 */
@Suppress("UNUSED_PARAMETER")
class DefaultDependencyInjectionProvider(vararg params: DependencyInjectionParams) : DependencyInjectionProvider {

    private val client = lazy {
        OkHttpClient.Builder().writeTimeout(NETWORK_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
    }

    override val okHttpClient: OkHttpClient by client

    /**
     * Stops the client's threads and drops its connections, if it was ever built.
     */
    fun close() {
        if (client.isInitialized()) {
            okHttpClient.dispatcher.executorService.shutdown()
            okHttpClient.connectionPool.evictAll()
        }
    }
}
