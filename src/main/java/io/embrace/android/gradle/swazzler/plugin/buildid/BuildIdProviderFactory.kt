package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * The build id provider shared by all tasks: a build service where Gradle supports them, else one
 * instance held by a property.
 */
internal fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> =
    if (GradleCompatibilityHelper.isBuildServiceSupported()) {
        // Keyed by class name, so every project shares one service and one set of build ids.
        gradle.sharedServices.registerIfAbsent(
            BuildIdProviderBuildService::class.java.name,
            BuildIdProviderBuildService::class.java
        ) {}.map<BuildIdProvider> { it }
    } else {
        // Here each call gets its own instance.
        objects.property(BuildIdProvider::class.java).apply { set(DefaultBuildIdProvider()) }
    }
