package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that reports to Sentry through the shared logger, set by SetupSentryLogger.
 */
interface SentryAwareTask : Task {
    /**
     * Internal, not an input, so the logger never affects up-to-date checks.
     */
    @get:Internal
    val sentryLogger: Property<SentryLogger>
}
