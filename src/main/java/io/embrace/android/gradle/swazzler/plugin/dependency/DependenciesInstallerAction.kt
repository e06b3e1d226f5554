/*
 * Passes the configuration's declared dependencies to installEmbraceCoreSdk, then asks each
 * registrar for an extra module and adds any it returns to that same configuration.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

/**
 * Adds the core sdk and the modules chosen by [registrars] to the configuration it runs on.
 */
internal class DependenciesInstallerAction(
    private val project: Project,
    private val registrars: Set<InstallDependencyStrategyRegistrar>
) : Action<Configuration> {

    override fun execute(configuration: Configuration) {
        val dependencies = configuration.dependencies
        val core = project.installEmbraceCoreSdk(dependencies)
        // Registrars read the live set, so a module added for an earlier registrar is visible to
        // later ones; each module takes the core version.
        registrars.forEach { registrar ->
            registrar.dependencyToInstall(dependencies, core)?.let {
                dependencies.add(project.dependencies.create(it.gradleShortNomenclature()))
                project.logger.info("${it.gradleShortNomenclature()} successfully installed")
            }
        }
    }
}
