/*
 * Copies the swazzler extension's three switches into a Serializable value. buildFrom reads them
 * once, when it is called, so later changes to the extension do not reach a configuration that has
 * already been built.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project
import java.io.Serializable

/**
 * The plugin switches of the swazzler {} block.
 */
class SwazzlerConfiguration(
    private val useNewDependencyInstaller: Boolean,
    val isDependencyInjectionDisabled: Boolean,
    val isRnBundleRetrieverDisabled: Boolean
) : Serializable {

    /**
     * The installer switch is private and read only through this method, unlike the other two
     * public properties.
     */
    fun shouldUseNewDependencyInstaller(): Boolean = useNewDependencyInstaller

    companion object {
        fun buildFrom(project: Project, swazzlerExtension: SwazzlerExtension): SwazzlerConfiguration =
            SwazzlerConfiguration(
                swazzlerExtension.useNewDependencyInstaller,
                swazzlerExtension.disableDependencyInjection,
                swazzlerExtension.disableRnBundleRetriever
            )
    }
}
