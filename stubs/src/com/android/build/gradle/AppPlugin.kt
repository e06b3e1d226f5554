// Stand-in for the Android Gradle plugin 7.1 (plugin id com.android.application): only what the plugin
// needs. The real AGP is not served on these machines.
package com.android.build.gradle

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.internal.AndroidComponentsImpl
import com.android.build.gradle.internal.createVariants
import org.gradle.api.Plugin
import org.gradle.api.Project

class AppPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.configurations.create("implementation")
        val android = project.extensions.create("android", AppExtension::class.java, project)
        val components = project.extensions.create(
            AndroidComponentsExtension::class.java, "androidComponents", AndroidComponentsImpl::class.java
        ) as AndroidComponentsImpl
        // Registered now, so it runs before the after-evaluate actions of plugins applied later.
        project.afterEvaluate { createVariants(it, android, components) }
    }
}
