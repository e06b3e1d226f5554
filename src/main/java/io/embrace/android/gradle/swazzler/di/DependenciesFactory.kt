/*
 * Holds a process-wide set of lazily built network services, HTTP clients and a Gson instance.
 * Nothing is built until it is first read. networkService and networkServiceLogMuted read
 * configuration on that first read, so configuration must be assigned beforehand. buildDataSender
 * pulls in the muted service and gson, and the 3-second client is derived from the default one.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import io.embrace.android.gradle.swazzler.util.SystemWrapper

import java.time.Duration

import kotlin.jvm.JvmField

import okhttp3.OkHttpClient

import org.gradle.api.provider.Provider

@Deprecated(
    message = "This has been replaced by DependencyInjectionProvider. " +
        "Remove when all these instances are injected by that new provider"
)
object DependenciesFactory {
    val networkService: NetworkService by lazy { initializeNetworkService(configuration.get()) }
    /**
     * Same host as networkService but with logging muted and the 3-second client; shared by buildDataSender.
     */
    val networkServiceLogMuted: NetworkService by lazy { initializeNetworkService(configuration.get(), true) }
    val buildDataSender: BuildDataSender by lazy { initializeBuildDataSender() }
    /**
     * Must be set before any of the three services above is first read, since reading a lateinit
     * property earlier throws. Each service reads it only once, so reassigning it later does not
     * change services already built.
     */
    lateinit var configuration: Provider<Config>
    private val okHttpDefaultClient: OkHttpClient by lazy { initializeOkHttpClient() }
    private val okHttpClientQuickResponsive: OkHttpClient by lazy { initializeOkHttpClientQuickResponsive() }
    private val gson: Gson by lazy { initializeGson() }

    @JvmField
    val systemWrapper: SystemWrapper = SystemWrapper()

    internal fun initializeNetworkService(config: Config, muteLogs: Boolean = false): OkHttpNetworkService =
        OkHttpNetworkService(
            if (muteLogs) okHttpClientQuickResponsive else okHttpDefaultClient,
            config.symbolStoreHostUrl.getBaseUrl(),
            muteLogs
        )

    internal fun initializeOkHttpClient(): OkHttpClient = OkHttpClient()

    /**
     * newBuilder keeps the default client's connection pool and dispatcher, and callTimeout caps
     * each whole call at 3000 ms.
     */
    internal fun initializeOkHttpClientQuickResponsive(): OkHttpClient =
        okHttpDefaultClient.newBuilder().callTimeout(Duration.ofMillis(3000)).build()

    internal fun initializeGson(): Gson = Gson()

    internal fun initializeBuildDataSender(): BuildDataSender = BuildDataSender(networkServiceLogMuted, gson)
}
