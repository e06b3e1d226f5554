package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.gradle.api.ApplicationVariant
import java.io.Serializable

/**
 * The names of an Android variant, kept apart from the variant object so tasks can still read them at execution
 * time (it is Serializable).
 *
 * A blank [flavorName] means the variant has no product flavor.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val dirName: String,
    val flavorName: String?,
    val buildTypeName: String,
    val versionName: String?,
    val isBuildTypeDebuggable: Boolean
) : Serializable {

    companion object {
        /**
         * Copies the values once. Later changes to the variant are not reflected.
         */
        @JvmStatic
        fun from(variant: ApplicationVariant): AndroidCompactedVariantData = AndroidCompactedVariantData(
            variant.name,
            variant.dirName,
            variant.flavorName,
            variant.buildType.name,
            variant.versionName,
            variant.buildType.isDebuggable
        )
    }
}
