package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Exposes the shared Sentry logger to the plugin's configuration code.
 */
open class SentryLoggerExtension(objectFactory: ObjectFactory) {
    /**
     * Has no value until set; get() before that throws.
     */
    val sentryLogger: Property<SentryLogger> = objectFactory.property(SentryLogger::class.java)
}
