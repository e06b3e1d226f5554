package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import io.sentry.SentryLevel
import org.gradle.api.Project

/**
 * Reporting contract shared by the build service and the direct logger, so callers need not know
 * which one Gradle allows.
 */
interface SentryLogger {

    /**
     * Add static data tags to events sent by the plugin to Sentry.
     *
     * @param project The Gradle project.
     * @param systemWrapper The [SystemWrapper] from which to read information.
     * @param swazzlerConfiguration The [SwazzlerConfiguration].
     */
    fun addStaticDataTags(project: Project, systemWrapper: SystemWrapper, swazzlerConfiguration: SwazzlerConfiguration)

    /**
     * Sets obfuscated [apiToken] and [appId] as [Sentry] tags, under the [variant] scope, i.e., if given "staging" and
     * "SomeAppId", the tags will be added like "api-token-staging=Some4Api************************" and
     * "app-id-staging=SomeAppId".
     *
     * @param apiToken The API token to be obfuscated and tagged.
     * @param appId The app ID to be tagged.
     * @param variant The app variant.
     */
    fun setAppSentryTags(apiToken: String, appId: String, variant: String)

    /**
     * Adds a [message] as a breadcrumb for a future [Sentry] event.
     */
    fun addBreadcrumb(message: String)

    /**
     * Sends a [throwable] to [Sentry].
     */
    fun sendException(throwable: Throwable)

    /**
     * Sends a [Sentry] event with the given [level] and [message].
     *
     * @param level The [SentryLevel].
     * @param message The message to be sent to [Sentry].
     * @param appId The ID of the related app.
     * @param swazzlerVersion The currently active Swazzler plugin version.
     * @param variant The app variant.
     */
    fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String)

    /**
     * Releases any resources.
     */
    fun close()
}
