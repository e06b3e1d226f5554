/*
 * Adds Embrace SDK dependencies to a Gradle project. installDependencies stops early when
 * dependency injection is disabled. Otherwise it hands the registrar set to a
 * DependenciesInstallerAction on the "implementation" configuration. installEmbraceCoreSdk adds
 * the core SDK at the plugin's own version unless a dependency with the same group and artefact is
 * already declared.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencySet
import wellenia.BuildConfig

/**
 * Default registrars, used when a caller passes no set of its own.
 */
val installStrategies: Set<InstallDependencyStrategyRegistrar> =
    setOf(
        OkHttpInstallDependencyStrategy.Registrar,
        VolleyInstallDependencyStrategy.Registrar
    )

internal fun Project.installDependencies(
    swazzlerConfiguration: SwazzlerConfiguration,
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies
) {
    // Nothing is registered on this path, so no Embrace dependency is added automatically.
    if (swazzlerConfiguration.isDependencyInjectionDisabled) {
        logger.info(
            "Embrace dependencies will not be automatically installed because dependency injection " +
                "is disabled."
        )
        return
    }
    // Configuring through the named provider defers the action until Gradle realizes the
    // "implementation" configuration.
    configurations.named("implementation").configure(
        DependenciesInstallerAction(project,installDependenciesStrategies)
    )
}

/**
 * Installs the embrace-android-sdk dependency unless it has already been added.
 *
 * Returns the metadata of the core sdk, either the one installed here or the one already present
 * with its version.
 */
internal fun Project.installEmbraceCoreSdk(nonResolvedDependencies: DependencySet): EmbraceDependencyMetadata {
    val installedEmbraceSdkVersion = nonResolvedDependencies.findInstalledEmbraceSdk()

    // Only install the core sdk when the customer hasn't included it.
    if (installedEmbraceSdkVersion.isNullOrBlank()) {
        logger.info("Installing embrace-android-sdk dependency")
        val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core(BuildConfig.VERSION)
        val embraceSdkDependency = dependencies.create(embraceCoreSdkMetadata.gradleShortNomenclature())
        nonResolvedDependencies.add(embraceSdkDependency)
        logger.info("${embraceCoreSdkMetadata.gradleShortNomenclature()} successfully installed")
        return embraceCoreSdkMetadata
    } else {
        logger.info(
            "embrace-android-sdk will not be automatically installed because it has " +
                "already been added with version=$installedEmbraceSdkVersion"
        )
        logger.debug("If any other embrace dependency gets installed will use version=${installedEmbraceSdkVersion}")
        // The customer's declared version is returned, so callers see the version actually in use.
        return EmbraceDependencyMetadata.Core(installedEmbraceSdkVersion)
    }
}

/**
 * Matches on group and artefact only, ignoring version, and returns the first match's version or
 * null.
 */
private fun DependencySet.findInstalledEmbraceSdk(): String? =
    firstOrNull {
        val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core()
        it.group == embraceCoreSdkMetadata.group && it.name == embraceCoreSdkMetadata.artefact
    }?.version
