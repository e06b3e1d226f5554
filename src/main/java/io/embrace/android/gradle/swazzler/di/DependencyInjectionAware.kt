/*
 * Lets a task receive the shared DependencyInjectionProvider through a property; @Internal keeps
 * that property out of the task's inputs and outputs.
 */
package io.embrace.android.gradle.swazzler.di

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that receives the [DependencyInjectionProvider].
 */
interface DependencyInjectionAware : Task {
    @get:Internal
    val dependencyInjectionProvider: Property<DependencyInjectionProvider>
}
