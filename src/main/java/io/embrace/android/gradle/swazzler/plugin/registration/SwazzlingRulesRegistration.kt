package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform
import org.gradle.api.Project
import java.util.concurrent.Callable

/**
 * Registers the variant's swazzling rules task, which finalizes the variant's swazzle transform.
 */
class SwazzlingRulesRegistration(
    private val project: Project,
    private val smartSwazzlingManager: SmartSwazzlingManager,
) {

    fun execute(variant: ApplicationVariant) {
        // For a transform name "foo" and variant "freeDebug", this gives
        // transformClassesWithFooForFreeDebug.
        val transformTaskName = "transformClassesWith${SwazzleTransform.NAME.capitalize()}For${variant.name.capitalize()}"
        val rulesTask = project.registerTask(SwazzlingRulesGeneratorTask.NAME, SwazzlingRulesGeneratorTask::class.java, variant) { task ->
            task.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
            // The transform task is created after the variant, so it is looked up when dependencies are resolved.
            task.dependsOn(Callable { tryGetTaskProvider(project, transformTaskName) })
        }
        // configureEach also reaches the transform task when it is added later, without forcing
        // other tasks to be created.
        project.tasks.configureEach { if (it.name == transformTaskName) it.finalizedBy(rulesTask) }
    }
}
