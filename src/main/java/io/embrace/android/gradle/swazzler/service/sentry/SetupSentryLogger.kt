/*
 * Builds the provider of the plugin's Sentry logger for a project and hands it to tasks and to a
 * project extension. Where Gradle supports build services, the logger is a shared service.
 * Otherwise a DefaultSentryLogger is created at once and closed when the build finishes. invoke
 * runs these steps in order and returns that same provider.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider

class SetupSentryLogger {

    operator fun invoke(project: Project): Provider<out SentryLogger> {
        val sentryLoggerProvider = getSentryLoggerProvider(project)

        configureSentryTasks(project, sentryLoggerProvider)
        setSentryLoggerExtension(project, sentryLoggerProvider)

        return sentryLoggerProvider
    }

    @Suppress("RemoveRedundantQualifierName")
    private fun getSentryLoggerProvider(project: Project): Provider<out SentryLogger> {
        return if (GradleCompatibilityHelper.isBuildServiceSupported()) {
            generateBuildServiceProvider(project)
        } else {
            generateDefaultProvider(project)
        }
    }

    private fun generateBuildServiceProvider(project: Project): Provider<SentryLoggerBuildService> {
        // Registering under the class name gives every project in the build the same service
        // instance.
        val provider = project.gradle.sharedServices.registerIfAbsent(
            SentryLoggerBuildService::class.java.name,
            SentryLoggerBuildService::class.java
        ) {}
        return GradleCompatibilityHelper.forUseAtConfigurationTime(provider)
    }

    private fun generateDefaultProvider(project: Project): Property<DefaultSentryLogger> {
        val provider = project.objects.property(DefaultSentryLogger::class.java)

        val defaultLogger = DefaultSentryLogger()

        project.gradle.buildFinished {
            defaultLogger.close()
        }

        provider.set(defaultLogger)
        return provider
    }

    private fun configureSentryTasks(project: Project, sentryLoggerProvider: Provider<out SentryLogger>) {
        // Applied lazily to each SentryAwareTask as it is configured. The cast holds because the
        // same check chose the build-service provider, and usesService lets Gradle track the
        // task's use of it.
        project.tasks.withType(SentryAwareTask::class.java).configureEach {
            if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                @Suppress("UNCHECKED_CAST")
                val buildService = sentryLoggerProvider as Provider<SentryLoggerBuildService>
                it.usesService(buildService)
            }
            it.sentryLogger.set(sentryLoggerProvider)
        }
    }

    private fun setSentryLoggerExtension(project: Project, sentryLoggerProvider: Provider<out SentryLogger>) {
        // create throws if a sentry-logger extension already exists, so invoke must run only once
        // per project.
        val sentryLoggerExtension = project.extensions
            .create(
                EXTENSION_LOGGER,
                SentryLoggerExtension::class.java,
                project.objects
            )
        sentryLoggerExtension.sentryLogger.set(sentryLoggerProvider)
    }
}

private const val EXTENSION_LOGGER = "sentry-logger"
