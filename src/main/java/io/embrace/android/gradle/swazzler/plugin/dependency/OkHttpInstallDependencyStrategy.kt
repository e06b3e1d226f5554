package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.DependencySet

/**
 * Installs the embrace OkHttp module in apps that declare OkHttp.
 */
object OkHttpInstallDependencyStrategy {

    object Registrar : InstallDependencyStrategyRegistrar {
        /**
         * Uses the core's version, so the module and core stay in step.
         */
        override fun dependencyToInstall(dependencies: DependencySet, core: EmbraceDependencyMetadata) =
            dependencies.moduleForLibrary("com.squareup.okhttp3", "okhttp", EmbraceDependencyMetadata.OkHttp(core.version))
    }
}
