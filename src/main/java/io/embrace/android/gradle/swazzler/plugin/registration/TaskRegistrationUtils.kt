package io.embrace.android.gradle.swazzler.plugin.registration

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Whether the per-variant task, [name] followed by the capitalized variant name, is registered.
 */
fun isTaskRegistered(project: Project, name: String, variantData: AndroidCompactedVariantData): Boolean =
    project.tasks.names.contains("$name${variantData.name.capitalize()}")

/**
 * Whether the provider stands for a registered task; a null provider is not one.
 */
fun isTaskRegistered(taskProvider: TaskProvider<Task>?): Boolean = taskProvider?.isPresent == true

/**
 * The provider of the task named [name], or null when no such task is registered; the task is not realized.
 */
fun tryGetTaskProvider(project: Project, name: String): TaskProvider<Task>? =
    if (project.tasks.names.contains(name)) project.tasks.named(name) else null
