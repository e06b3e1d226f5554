package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Reads the value from the Gradle property embrace.logLevel, or null if
 * it has not been set.
 */
fun Project.getLogLevel(): String? {
    return properties[EMBRACE_LOG_LEVEL] as String?
}

fun Project.getUseAsmTransformApi(): Boolean {
    // Any value other than a case-insensitive "false", including blank or absent, enables the
    // transform API.
    val prop = properties[EMBRACE_USE_ASM_TRANSFORM_API] as String?

    return if (prop.isNullOrBlank()) {
        true
    } else if (prop.equals("false", ignoreCase = true)) {
        false
    } else {
        true
    }
}

fun Project.getInstrumentationScope(): InstrumentationScope? {
    val prop = properties[EMBRACE_INSTRUMENTATION_SCOPE] as String?

    return when {
        // Null tells the caller to choose its own default scope.
        prop.isNullOrBlank() -> null
        else -> {
            try {
                // Matching ignores case, so "project" and "PROJECT" both resolve.
                InstrumentationScope.valueOf(prop.uppercase())
            } catch (ex: IllegalArgumentException) {
                // An unknown value stops configuration with the list of accepted scope names.
                throw RuntimeException(
                    "Please check that $EMBRACE_INSTRUMENTATION_SCOPE property in gradle.properties file is one of the allowed values " +
                            "from ${InstrumentationScope.values().joinToString()}", ex
                )
            }
        }
    }
}

/**
 * Reads the value from the Gradle property embrace.testingCheckpoints.
 * Only intended for use with automated integration testing.
 */
fun Project.isTestCheckpointsEnabled(): Boolean {
    // Only the exact lowercase string "true" enables this; "TRUE" does not.
    return (properties[EMBRACE_TEST_CHECKPOINTS] as String?) == "true"
}

/**
 * Gets the value from the Gradle property embrace.disableCollectBuildData.
 */
fun Project.isCollectBuildDataDisabled(): Boolean {
    // Case-sensitive: only the exact string "true" disables collection.
    return (properties[EMBRACE_DISABLE_COLLECT_BUILD_DATA] as String?) == "true"
}

fun Project.isBuildCacheEnabled(): Boolean {
    return gradle.startParameter.isBuildCacheEnabled
}

/**
 * We consider the build cache enabled if the property is not set or has any value other than false.
 */
fun Project.isAgpBuildCacheEnabled(): Boolean {
    // Only the exact string "false" disables it; a missing property counts as enabled.
    return (properties[ANDROID_BUILD_CACHE] as String?) != "false"
}

fun Project.isConfigurationCacheEnabled(): Boolean {
    return try {
        // Relies on Gradle's internal StartParameter type; any failure, such as a cast or missing
        // member on another Gradle version, is treated as disabled.
        (gradle.startParameter as StartParameterInternal).configurationCache.get()
    } catch (t: Throwable) {
        false
    }
}

/**
 * Whether Gradle executes projects in parallel.
 */
fun Project.isParallelExecutionEnabled(): Boolean {
    return gradle.startParameter.isParallelProjectExecutionEnabled
}

/**
 * Returns an empty string, never null, when the property is unset.
 */
fun Project.getJvmArgs(): String {
    return (properties[GRADLE_JVM_ARGS] as String?) ?: ""
}

/**
 * Reads the value from the Gradle property embrace.baseUrl.
 */
fun Project.getBaseUrl(): Provider<String> {
    // Newer Gradle reads it as a gradle property usable at configuration time; older versions wrap
    // the project property in a provider, which may hold no value.
    return if (GradleCompatibilityHelper.isGradlePropertyAvailable()) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(providers.gradleProperty(EMBRACE_BASE_URL))
    } else {
        providers.provider { properties[EMBRACE_BASE_URL] as String? }
    }
}

const val EMBRACE_LOG_LEVEL = "embrace.logLevel"
const val EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"
const val EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"
const val EMBRACE_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"
const val ANDROID_BUILD_CACHE = "android.enableBuildCache"
const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"
const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"
const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"
const val EMBRACE_BASE_URL = "embrace.baseUrl"
