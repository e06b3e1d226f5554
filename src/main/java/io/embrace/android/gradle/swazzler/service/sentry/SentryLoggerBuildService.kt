/*
 * Exposes the Sentry logger as a Gradle shared build service by forwarding every SentryLogger call
 * to one DefaultSentryLogger. That logger is created with the service, so the SDK is initialised
 * at that moment. Gradle closes AutoCloseable services when the build ends, which is when close
 * shuts the SDK down. The class is abstract because Gradle instantiates it.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import io.sentry.SentryLevel
import org.gradle.api.Project
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class SentryLoggerBuildService : BuildService<BuildServiceParameters.None>, SentryLogger, AutoCloseable {
    private val delegate = DefaultSentryLogger()

    override fun addStaticDataTags(project: Project, systemWrapper: SystemWrapper, swazzlerConfiguration: SwazzlerConfiguration) {
        delegate.addStaticDataTags(project, systemWrapper, swazzlerConfiguration)
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        delegate.setAppSentryTags(apiToken, appId, variant)
    }

    override fun addBreadcrumb(message: String) {
        delegate.addBreadcrumb(message)
    }

    override fun sendException(throwable: Throwable) {
        delegate.sendException(throwable)
    }

    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) {
        delegate.sendEvent(level, message, appId, swazzlerVersion, variant)
    }

    override fun close() {
        delegate.close()
    }
}
