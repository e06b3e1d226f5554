package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.DependencySet

/**
 * Decides which embrace module an app needs besides the core sdk.
 */
interface InstallDependencyStrategyRegistrar {

    /**
     * Returns the module to install, at the version of [core], for an app declaring [dependencies];
     * null when the app lacks the library the module supports or already declares the module.
     */
    fun dependencyToInstall(dependencies: DependencySet, core: EmbraceDependencyMetadata): EmbraceDependencyMetadata?
}

/**
 * Returns [module] when this set declares the library [libraryGroup]:[libraryName] and not [module] itself.
 */
internal fun DependencySet.moduleForLibrary(
    libraryGroup: String,
    libraryName: String,
    module: EmbraceDependencyMetadata
): EmbraceDependencyMetadata? = module.takeIf {
    // Only group and name are compared, so any declared version counts. A module already declared
    // at another version is not added again.
    any { it.group == libraryGroup && it.name == libraryName } &&
        none { it.group == module.group && it.name == module.artefact }
}
