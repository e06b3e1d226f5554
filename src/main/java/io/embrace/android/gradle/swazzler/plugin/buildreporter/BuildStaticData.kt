package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * Data about one build, sent as JSON to the build-data endpoint.
 */
data class BuildStaticData(
    val requestId: String,
    val variantMetadata: List<VariantStaticData>,
    val pluginVersion: String,
    val gradleVersion: String,
    val agpVersion: String,
    val isBuildCacheEnabled: Boolean,
    val isAgpCacheEnabled: Boolean,
    val isConfigCacheEnabled: Boolean,
    val userGradleCommand: String,
    val isGradleParallelExecutionEnabled: Boolean,
    val jvmArgs: String,
    val operatingSystem: String,
    val jreVersion: String,
    val jdkVersion: String,
    val buildEnvironment: String,
    val isNewDependencyInstaller: Boolean,
    val isAsmTransformApi: Boolean
)
