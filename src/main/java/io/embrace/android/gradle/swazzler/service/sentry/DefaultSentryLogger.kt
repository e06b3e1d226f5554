/*
 * Reports plugin errors, events and build context to Sentry through the SDK's static API, so tags
 * and breadcrumbs go into global state shared by every instance. Construction initialises the SDK
 * and tags the Gradle and AGP versions. Static-data and app tags are added to that scope
 * afterwards, and later exceptions and events carry them. Tag, breadcrumb and exception calls are
 * synchronized on the instance, and close shuts the SDK down.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import org.gradle.api.Project
import org.gradle.util.GradleVersion
import wellenia.BuildConfig

class DefaultSentryLogger : SentryLogger {

    private val logger = Logger.newLogger<Any>(DefaultSentryLogger::class.java)

    init {
        // Each construction reinitialises the global SDK. Frames from io.embrace packages are
        // marked in-app, close waits up to 5000 ms to flush, and every trace is sampled.
        Sentry.init { options ->
            options.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID"
            options.addInAppInclude("io.embrace")
            options.environment = BuildConfig.ENV
            options.flushTimeoutMillis = 5000
            options.release = BuildConfig.VERSION
            options.tracesSampleRate = 1.0
        }

        addTag("gradle-version", GradleVersion.current())
        addTag("gradle-plugin-version", AgpVersion.CURRENT.version)
    }

    override fun addStaticDataTags(project: Project, systemWrapper: SystemWrapper, swazzlerConfiguration: SwazzlerConfiguration) {
        try {
            // A null result from the collector leaves these tags unset. Any Throwable is logged as
            // a warning, so tagging never fails the build.
            val staticData = BuildStaticDataCollector.collect(project, systemWrapper, swazzlerConfiguration, emptyList(), emptyMap(), true)
                ?: return

            addTag("build_cache_enabled", staticData.isBuildCacheEnabled)
            addTag("agp_cache_enabled", staticData.isAgpCacheEnabled)
            addTag("config_cache_enabled", staticData.isConfigCacheEnabled)
            addTag("gradle_command", staticData.userGradleCommand)
            addTag("parallel_exec_enabled", staticData.isGradleParallelExecutionEnabled)
            addTag("jvm_args", staticData.jvmArgs)
            addTag("operating_system", staticData.operatingSystem)
            addTag("build_env", staticData.buildEnvironment)
            addTag("jre_version", staticData.jreVersion)
            addTag("jdk_version", staticData.jdkVersion)
        } catch (exc: Throwable) {
            logger.warn("Failed to set static data on Sentry, continuing...", exc)
        }
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        // Keeps only the first eight characters, followed by a fixed run of asterisks, so a token
        // abcdefghijkl is tagged as abcdefgh and then the mask.
        val obfuscatedApiToken = "${apiToken.substring(0, 8)}************************"
        addTag("api-token-$variant", obfuscatedApiToken)
        addTag("app-id-$variant", appId)
    }

    @Synchronized
    override fun addBreadcrumb(message: String) {
        Sentry.addBreadcrumb(message)
    }

    @Synchronized
    override fun sendException(throwable: Throwable) {
        try {
            Sentry.captureException(throwable)
        } catch (e: Exception) {
            logger.error("An exception was thrown by the Sentry client while attempting to send an exception.", e)
        }
    }

    @Synchronized
    private fun addTag(key: String, value: Any?) {
        // Blank keys are skipped, and a null value is sent as the text null because
        // Any?.toString() returns that.
        if (!key.isBlank()) {
            Sentry.setTag(key, value.toString())
        }
    }

    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) {
        val event = SentryEvent()

        val eventMessage = Message()
        eventMessage.message = message

        event.message = eventMessage
        event.level = level
        // These tags apply to this event only, unlike addTag, which writes to the global scope
        // used by all later events.
        event.setTag("app-id", appId)
        event.setTag("swazzle-version", swazzlerVersion)
        event.setTag("variant", variant)

        Sentry.captureEvent(event)
    }

    override fun close() {
        Sentry.close()
    }
}
