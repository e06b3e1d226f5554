package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * Data about one variant of the build; buildId is null when the variant got none.
 */
data class VariantStaticData(
    val variantName: String,
    val appId: String?,
    val buildId: String?,
    val variantVersion: String?
)
