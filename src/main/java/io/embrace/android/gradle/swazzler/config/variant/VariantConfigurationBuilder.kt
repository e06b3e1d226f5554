package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Builds the [VariantConfiguration] provider of each variant. The provider has no value when neither the config
 * file nor the embrace extension configures the variant.
 */
abstract class VariantConfigurationBuilder {

    abstract fun buildProvider(variant: ApplicationVariant): Provider<VariantConfiguration>

    /**
     * The variant's configuration; once it is read, the app id and obfuscated API token tag Sentry reports for the
     * variant.
     */
    fun buildVariantConfiguration(
        variant: ApplicationVariant,
        sentryLoggerProvider: Provider<out SentryLogger>
    ): Provider<VariantConfiguration> = buildProvider(variant).map { config ->
        sentryLoggerProvider.get().setAppSentryTags(config.apiToken, config.appId.orEmpty(), variant.name)
        // The tagging runs inside map: on every query that has a value, and never for an
        // unconfigured variant. A missing app id is tagged as "".
        config
    }

    /**
     * Always returns the old-Gradle builder, whatever the Gradle version.
     */
    object Factory {
        @Suppress("DEPRECATION")
        fun of(
            projectPath: Directory,
            providers: ProviderFactory,
            embraceExtension: EmbraceExtension,
            sentryLoggerProvider: Provider<out SentryLogger>
        ): VariantConfigurationBuilder =
            VariantConfigurationBuilderForOldGradle(projectPath, providers, embraceExtension, sentryLoggerProvider)
    }
}
