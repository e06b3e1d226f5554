package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * This class is responsible for building the [VariantConfiguration] provider for
 * a given [ApplicationVariant] in old versions of gradle. [GradleCompatibilityHelper] provides the gradle specific
 * calls which are used to create the [VariantConfiguration] provider.
 *
 * The configuration file is tried first; the [EmbraceExtension] is used as a fallback.
 */
internal class VariantConfigurationBuilderForOldGradle(
    private val projectDirectory: Directory,
    private val providerFactory: ProviderFactory,
    private val embraceExtension: EmbraceExtension,
    private val sentryLogger: Provider<out SentryLogger>,
) : VariantConfigurationBuilder() {

    private val logger = Logger.newLogger(VariantConfigurationBuilderForOldGradle::class.java)

    /**
     * Provider of the [VariantConfiguration] for a given Android variant, built from the config file
     * or, if that fails, from the [EmbraceExtension].
     */
    override fun buildProvider(variant: ApplicationVariant): Provider<VariantConfiguration> {
        // Each provider below is marked for use at configuration time, since old Gradle versions
        // warn when they are read then.
        logger.debug("About to build VariantConfiguration provider for old gradle")
        //
        // configuration file-based variant configurations
        //
        val configFileBasedVariantConfigSourceProvider: Provider<VariantConfiguration?> =
            GradleCompatibilityHelper.forUseAtConfigurationTime(
                providerFactory.provider<VariantConfiguration?> {
                    // Variant data is read inside the provider, so it is evaluated only when the
                    // provider is queried.
                    val androidVariantData: AndroidCompactedVariantData = AndroidCompactedVariantData.from(variant)

                    // A null result here makes orElse fall through to the extension-based
                    // provider.
                    VariantConfigurationFileBuildStrategy.build(androidVariantData, projectDirectory).apply {
                        if (this != null) {
                            logger.debug("VariantConfiguration successfully built from config file")
                        } else {
                            logger.debug("failed to build VariantConfiguration from config file")
                        }
                    }
                }
            )

        //
        // extension based variant configurations, used as fallback
        //
        val extensionBasedVariantConfigSourceProvider: Provider<VariantConfiguration?> =
            GradleCompatibilityHelper.forUseAtConfigurationTime(
                providerFactory
                    .provider<VariantConfiguration?> {
                        // Exceptions from the extension path are caught inside build and surface
                        // as null.
                        VariantConfigurationExtensionBuildStrategy.build(
                            variant,
                            embraceExtension,
                            sentryLogger
                        )
                    }
            )
        // The config file result wins whenever it is non-null; the extension is evaluated only as
        // a fallback.
        return GradleCompatibilityHelper.orElse(
            configFileBasedVariantConfigSourceProvider,
            extensionBasedVariantConfigSourceProvider,
            providerFactory
        )
    }
}
