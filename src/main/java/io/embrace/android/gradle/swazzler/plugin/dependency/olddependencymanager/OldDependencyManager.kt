/*
 * Adds the embrace dependencies eagerly, at the time of the call, deciding which modules are
 * needed from what the implementation configuration already declares.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.dependency.installEmbraceCoreSdk
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import org.gradle.api.Project

/**
 * Installs the embrace dependencies right away, through the project's dependency handler, into the
 * implementation configuration as it stands when called.
 */
internal fun registerOldDependencyManager(project: Project, swazzlerConfiguration: SwazzlerConfiguration) {
    // When injection is disabled, nothing is added, not even the core sdk.
    if (swazzlerConfiguration.isDependencyInjectionDisabled) {
        project.logger.info("Embrace dependencies will not be installed because dependency injection is disabled.")
        return
    }
    // Only dependencies declared before this call are seen, and getByName throws when no
    // implementation configuration exists.
    val declared = project.configurations.getByName("implementation").dependencies
    val core = project.installEmbraceCoreSdk(declared)
    // Every strategy gets the same declared set, and the modules they return are added by string
    // notation.
    installStrategies.mapNotNull { it.dependencyToInstall(declared, core) }.forEach {
        project.dependencies.add("implementation", it.gradleShortNomenclature())
        project.logger.info("${it.gradleShortNomenclature()} successfully installed")
    }
}
