package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant

import wellenia.BuildConfig
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.VariantUtils
import io.sentry.SentryLevel

import org.gradle.api.provider.Provider

/**
 * Builds a [VariantConfiguration] for a given Android variant from [EmbraceExtension].
 */
@Suppress("DEPRECATION")
@Deprecated(
    message = "EmbraceExtension is deprecated. " +
            "Also note that this class does not support config-cache. " +
            "So if a customer is using this extension and wants to support config-cache then " +
            "they have to switch to embrace-config.json file."
)
internal object VariantConfigurationExtensionBuildStrategy {
    private val logger = Logger.newLogger(VariantConfigurationExtensionBuildStrategy::class.java)

    /**
     * Builds a [VariantConfiguration] for a given Android [ApplicationVariant] from [EmbraceExtension].
     *
     * @return [VariantConfiguration] built from extension, or null if it could not be built
     */
    fun build(
        variant: ApplicationVariant,
        embraceExtension: EmbraceExtension,
        sentryLogger: Provider<out SentryLogger>,
    ): VariantConfiguration? {
        logger.info("Attempting to look for configuration for variant=${variant.name} from EmbraceExtension")

        // Any failure, including the require below and a missing apiToken, yields null instead of
        // failing the build.
        return try {
            val variantAppId: String? = VariantUtils.getAppIdForVariant(embraceExtension = embraceExtension, variant = variant)
            // Rejects both null and empty app IDs; the resulting exception is logged by the catch
            // and turns into null.
            require(variantAppId.isNullOrEmpty().not()) {
                "appId cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings."
            }

            if (embraceExtension.network != null) {
                // Only a set capture limit or a non-empty domain list counts as deprecated use; an
                // empty network block alone does not warn.
                if ((embraceExtension.network?.defaultCaptureLimit) != null || embraceExtension.network?.domains?.isNotEmpty() == true) {
                    logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set network configurations.")
                    sentryLogger.get().sendEvent(
                        SentryLevel.WARNING,
                        "Deprecated config detected. Using Networking configuration via the Embrace extension.",
                        variantAppId!!,
                        BuildConfig.VERSION,
                        variant.name
                    )
                }
            }
            if (embraceExtension.session != null) {
                // Only maxSessionSeconds triggers the deprecation warning for the session block.
                if ((embraceExtension.session?.maxSessionSeconds) != null) {
                    logger.warn("Session configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set session configurations.")
                    sentryLogger.get().sendEvent(
                        SentryLevel.WARNING,
                        "Deprecated config detected. Using Session configuration via the Embrace extension.",
                        variantAppId!!,
                        BuildConfig.VERSION,
                        variant.name
                    )
                }
            }

            // The extension supplies no version code, version name or package name, so these stay
            // null and variantVersion comes from the variant.
            VariantConfigurationValidator.validate(
                VariantConfiguration(
                    appId = variantAppId,
                    apiToken = embraceExtension.apiToken.get(),
                    versionCode = null,
                    versionName = null,
                    packageName = null,
                    variantName = variant.name,
                    variantVersion = variant.versionName
                ),
                VariantConfigurationValidator.VariantConfigurationSourceType.EXTENSION
            )
        } catch (ex: Throwable) {
            // Throwable is caught, so errors as well as exceptions end in a missing configuration.
            logger.warn("Failed to build VariantConfiguration from EmbraceExtension: ${ex.message}")
            null
        }
    }
}
