/*
 * Feeds the variant's configuration into the extension. The API token goes on the extension
 * itself, while the app ID, SDK config and Unity config go on the entry named after variantName.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider

class VariantConfigurationToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    objectFactory: ObjectFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // apiToken lives on the extension rather than on the variant entry, so each call replaces
        // any token set before.
        extension.apiToken.set(variantConfigurationProvider.map { it.apiToken })

        extension.variants.named(variantName).configure {
            it.appId.set(variantConfigurationProvider.map { config -> config.appId })
            it.sdkConfig.set(variantConfigurationProvider.map { config -> config.sdkConfig })
            it.unityConfig.set(variantConfigurationProvider.map { config -> config.unityConfig })
        }
    }
}
