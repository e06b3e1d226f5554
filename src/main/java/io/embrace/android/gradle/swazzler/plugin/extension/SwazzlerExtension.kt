package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.Project

/**
 * The swazzler {} block: plugin switches.
 */
open class SwazzlerExtension(project: Project) {
    /** Installs the SDK dependencies with the configuration-cache friendly installer. */
    var useNewDependencyInstaller: Boolean = false

    /** Stops the plugin from adding the SDK dependencies. */
    var disableDependencyInjection: Boolean = false

    /** Stops the React Native sourcemap task from being registered. */
    var disableRnBundleRetriever: Boolean = false
}
