/*
 * Sets the buildId of one named variant in the extension from a BuildIdProvider that is supplied
 * lazily.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider

class BuildIdToEmbraceExtensionInternal(
    private val variantName: String,
    private val buildIdProvider: Provider<BuildIdProvider>,
    objectFactory: ObjectFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        extension.variants.named(variantName).configure {
            // Mapping keeps this lazy: getBuildIdFor runs only when buildId is queried, and an
            // absent provider leaves buildId absent.
            it.buildId.set(buildIdProvider.map { provider -> provider.getBuildIdFor(variantName) })
        }
    }
}
