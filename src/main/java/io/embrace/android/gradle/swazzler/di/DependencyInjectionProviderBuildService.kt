package io.embrace.android.gradle.swazzler.di

import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * One [DefaultDependencyInjectionProvider] shared by all tasks of the build, closed by Gradle when the build ends.
 */
abstract class DependencyInjectionProviderBuildService :
    BuildService<DependencyInjectionProviderBuildService.Params>,
    DependencyInjectionProvider,
    AutoCloseable {

    interface Params : BuildServiceParameters {
        val dependencyInjectionParams: ListProperty<DependencyInjectionParams>
    }

    /**
     * Built once, when the service is made, from its parameters, so they must be set before the
     * first use.
     */
    private val delegate = DefaultDependencyInjectionProvider(*parameters.dependencyInjectionParams.get().toTypedArray())

    override val okHttpClient
        get() = delegate.okHttpClient

    /**
     * Gradle calls close when the build ends; the delegate's resources are released then.
     */
    override fun close() = delegate.close()
}
