/*
 * Copies the flavor, build type, version name, directory name and debuggable flag of one variant
 * from the compacted variant data onto that variant's entry in the extension.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.model.ObjectFactory

class VariantDataToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantData: AndroidCompactedVariantData,
    objectFactory: ObjectFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // Values are set eagerly from variantData rather than through providers, and configure
        // applies them when the named entry is realized.
        extension.variants.named(variantName).configure {
            it.flavorName.set(variantData.flavorName)
            it.buildTypeName.set(variantData.buildTypeName)
            it.versionName.set(variantData.versionName)
            it.dirName.set(variantData.dirName)
            it.isBuildTypeDebuggable.set(variantData.isBuildTypeDebuggable)
        }
    }
}
