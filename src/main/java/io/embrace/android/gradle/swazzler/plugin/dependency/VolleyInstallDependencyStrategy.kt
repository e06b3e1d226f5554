package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.DependencySet

/**
 * Installs the embrace Volley module in apps that declare Volley.
 */
object VolleyInstallDependencyStrategy {

    object Registrar : InstallDependencyStrategyRegistrar {
        /**
         * Uses the core's version, so the module and core stay in step.
         */
        override fun dependencyToInstall(dependencies: DependencySet, core: EmbraceDependencyMetadata) =
            dependencies.moduleForLibrary("com.android.volley", "volley", EmbraceDependencyMetadata.Volley(core.version))
    }
}
