package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Registers the task to a [Project] for a given variant.
 *
 * @param name - the name prefix
 * @param taskClass - the [GradleTask] subclass
 * @param configurationAction - any additional configuration that is passed to [GradleTask.init]
 */
internal fun <T : GradleTask> Project.registerTask(
    name: String,
    taskClass: Class<T>,
    variant: ApplicationVariant,
    configurationAction: Action<T>? = null
): TaskProvider<T> {
    // The variant name is appended capitalized, so "injectEmbraceResources" for variant
    // "freeDebug" becomes "injectEmbraceResourcesFreeDebug".
    val taskName = "$name${variant.name.capitalize()}"
    logger.info("Registering task=$taskName")

    // register is lazy: the action below runs only when the task is realized, not at registration.
    val taskProvider = tasks.register(
        taskName,
        taskClass,
        Action<T> {
            logger.info("Task=$taskName has been realized.")
            // The variant data snapshot is taken at realization time, when the variant object is
            // still available.
            it.init(variant, AndroidCompactedVariantData.from(variant), configurationAction)
            TestCheckpoints.configured(taskName)
            logger.debug("Task=$taskName configured.")
        }
    )
    TestCheckpoints.registered(taskName)
    logger.debug("Task=$taskName registered.")
    return taskProvider
}
