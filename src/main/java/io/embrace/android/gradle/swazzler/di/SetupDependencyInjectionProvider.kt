/*
 * Creates one dependency injection provider for the build and wires it into every task
 * implementing DependencyInjectionAware. When GradleCompatibilityHelper reports build service
 * support, the provider is a shared build service. Otherwise it is a
 * DefaultDependencyInjectionProvider held in a Property and closed when the build finishes. Each
 * such task gets the provider set and finalized in its dependencyInjectionProvider property, and
 * in the build service case it also declares that it uses the service.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider

class SetupDependencyInjectionProvider(
    private val logger: Logger<Any> = Logger.newLogger(SetupDependencyInjectionProvider::class.java)
) {
    fun invoke(project: Project, config: Provider<Config>) {
        logger.debug("Creating dependency injection provider that will be used for all tasks")
        // This calls config.get() now, so the config must be resolvable when invoke runs.
        val dependencyInjectionParams = buildDependencyInjectionParams(config)
        val dependencyInjectionProvider = getDependencyInjectionProvider(project, dependencyInjectionParams)
        configureDependencyInjectionProviderTasks(project, dependencyInjectionProvider)
    }

    private fun configureDependencyInjectionProviderTasks(
        project: Project,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
    ) {
        // configureEach covers matching tasks registered now and later, running as each is
        // configured, so these debug lines print once per task.
        project.tasks.withType(DependencyInjectionAware::class.java).configureEach(object : Action<DependencyInjectionAware> {
            override fun execute(task: DependencyInjectionAware) {
                logger.debug("Successfully created dependency injection provider")
                if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                    // The cast holds only in this branch, where getDependencyInjectionProvider
                    // returned the build service provider. usesService tells Gradle the task needs
                    // that service.
                    @Suppress("UNCHECKED_CAST")
                    task.usesService(dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>)
                }
                configureDependencyInjectionProviderTask(task, dependencyInjectionProvider)
                logger.debug("Dependency injection provider successfully configured")
            }
        })
    }

    private fun getDependencyInjectionProvider(
        project: Project,
        params: Array<DependencyInjectionParams>
    ): Provider<out DependencyInjectionProvider> = if (GradleCompatibilityHelper.isBuildServiceSupported()) {
        project.generateDependencyInjectionProviderBuildService(*params)
    } else {
        project.generateDefaultDependencyInjectionProvider(*params)
    }

    private fun configureDependencyInjectionProviderTask(
        task: DependencyInjectionAware,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
    ) {
        logger.debug("Configuring dependency injection provider for task=${task.name}")
        task.dependencyInjectionProvider.set(dependencyInjectionProvider)
        GradleCompatibilityHelper.finalizeProperty(task.dependencyInjectionProvider)
    }

    private fun Project.generateDependencyInjectionProviderBuildService(
        vararg dependencyInjectionParams: DependencyInjectionParams
    ): Provider<DependencyInjectionProviderBuildService> {
        // registerIfAbsent keyed by the class name returns any existing registration, so every
        // project shares one service, and only the first registration's params are applied.
        return gradle.sharedServices.registerIfAbsent(
            DependencyInjectionProviderBuildService::class.java.name,
            DependencyInjectionProviderBuildService::class.java
        ) { spec ->
            spec.parameters.dependencyInjectionParams.set(dependencyInjectionParams.toList())
        }
    }

    private fun Project.generateDefaultDependencyInjectionProvider(
        vararg dependencyInjectionParams: DependencyInjectionParams
    ): Property<DefaultDependencyInjectionProvider> {
        // This creates an empty managed Property, which is then set so the tasks can take it as
        // their Provider.
        val property = this.objects.property(DefaultDependencyInjectionProvider::class.java)
        val provider = DefaultDependencyInjectionProvider(*dependencyInjectionParams)
        // releases the provider once the build is over
        this.gradle.buildFinished { provider.close() }
        property.set(provider)
        return property
    }
}
