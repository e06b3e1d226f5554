package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension

/**
 * Suppresses deprecation warnings of the ApplicationVariant API; the variant itself is not read.
 */
@Suppress("DEPRECATION")
object VariantUtils {
    /**
     * The app id that the embrace {} block sets; the block has one app id for every variant.
     */
    fun getAppIdForVariant(embraceExtension: EmbraceExtension, variant: ApplicationVariant): String? =
        embraceExtension.appId.orNull
}
