/*
 * Works as an action on the internal extension that first makes sure the variant has an entry,
 * created through the ObjectFactory, and then hands the extension to the subclass's setupVariant.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory

/**
 * Makes sure the extension has an entry for the variant, then lets the subclass fill it.
 */
abstract class BaseVariantToEmbraceExtensionInternal(
    private val variantName: String,
    private val objectFactory: ObjectFactory
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        // The entry is created only once, so running this again for the same variant keeps values
        // already set.
        if (extension.variants.findByName(variantName) == null) {
            extension.variants.add(
                objectFactory.newInstance(EmbraceExtensionInternal.VariantExtension::class.java, variantName)
            )
        }
        // setupVariant runs after the check, so it can call getByName(variantName) without
        // failing.
        setupVariant(extension)
    }

    abstract fun setupVariant(extension: EmbraceExtensionInternal)
}
