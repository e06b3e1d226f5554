package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import io.embrace.android.gradle.swazzler.util.checkNotNull
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * As an Action<ApplicationVariant>, each call of execute handles one variant, independently of any
 * other variant.
 */
class DeobfuscationArtifactUploadTaskRegistration(
    val project: Project,
    val androidExtension: AppExtension
) : Action<ApplicationVariant> {
    private val logger = Logger.newLogger(this::class.java)
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    override fun execute(variant: ApplicationVariant) {
        val variantCompactedData = AndroidCompactedVariantData.from(variant)
        // When this check reports the upload task already present for the variant, the method
        // returns before doing any lookup, so the task is not registered a second time.
        if (isTaskRegistered(project,
                                          DeobfuscationArtifactUploadTask.NAME,
                                          variantCompactedData)) {
            logger.debug("Deobfuscation artifact upload task found for variant ${variant.name} in the task graph. " +
                                 "Skipping task registration.")
            return
        }
        logger.debug("Starting to register DeobfuscationArtifactUploadTask")
        var registeredTask = false
        // commons-lang3 capitalize upper-cases only the first character. Variant "release" becomes
        // "Release", so the lookups below ask for names such as
        // "transformClassesAndResourcesWithR8ForRelease" and "minifyReleaseWithR8".
        val variantCapitalized = StringUtils.capitalize(variant.name)
        logger.debug("variant=${variantCapitalized}")

        val proguardTaskPre36 = tryGetTaskProvider(
                project,
                String.format(
                    "transformClassesAndResourcesWith%sFor%s",
                    "Proguard",
                    variantCapitalized
                )
        )
        val proguardTask36 = tryGetTaskProvider(project,
                String.format(
                    "minify%sWith%s",
                    variantCapitalized,
                    "Proguard"
                )
        )
        val r8TaskPre36 = tryGetTaskProvider(project,
                String.format(
                    "transformClassesAndResourcesWith%sFor%s",
                    "R8",
                    variantCapitalized
                )
        )
        val r8Task36 = tryGetTaskProvider(project,
                String.format(
                    "minify%sWith%s",
                    variantCapitalized,
                    "R8"
                )
        )

        // The branches are tried in this order and only the first registered match is wired. A
        // variant that has both a Proguard task and an R8 task gets the upload task attached to
        // the Proguard one only.
        if (proguardTaskPre36 != null && isTaskRegistered(proguardTaskPre36)) {
            logger.debug("ProguardTaskPre36 is registered.")
            registeredTask = configureDeobfuscationArtifactUploadTask(proguardTaskPre36,
                                                                      variant)
        } else if (proguardTask36 != null && isTaskRegistered(proguardTask36)) {
            logger.debug("ProguardTask36 is registered.")
            registeredTask = configureDeobfuscationArtifactUploadTask(proguardTask36,
                                                                      variant)
        } else if (r8TaskPre36 != null && isTaskRegistered(r8TaskPre36)) {
            logger.debug("r8TaskPre36 is registered.")
            registeredTask = configureDeobfuscationArtifactUploadTask(r8TaskPre36,
                                                                      variant)
        } else if (r8Task36 != null && isTaskRegistered(r8Task36)) {
            logger.debug("r8Task36 is registered.")
            registeredTask = configureDeobfuscationArtifactUploadTask(r8Task36,
                                                                      variant)
        }

        if (!registeredTask) {
            logger.debug("Missing dependent Gradle task(s). " +
                                 "Skipping registration of " +
                                 "Gradle task: {name=deobfuscationArtifactUploadTask, " +
                                 "variant=${variant.name}}.")
        } else {
            logger.debug("Successfully registered DeobfuscationArtifactUploadTask")
        }
    }

    /**
     * Both configure calls below act on task providers, so the links between the two tasks are
     * added when each task is realized, not at registration time.
     */
    private fun configureDeobfuscationArtifactUploadTask(obfuscationTask: TaskProvider<Task>,
                                                         variant: ApplicationVariant): Boolean {
        logger.debug("About to configure Deobfuscation Artifact upload task")
        val deobfuscationArtifactUploadTaskProvider = project.registerTask(
                name = DeobfuscationArtifactUploadTask.NAME,
                taskClass = DeobfuscationArtifactUploadTask::class.java,
                variant = variant,
                configurationAction = createDeobfuscationArtifactUploadTaskAction(
                        project, variant)
        )
        deobfuscationArtifactUploadTaskProvider.configure {
            logger.debug("Starting to configure DeobfuscationArtifactUploadTask")
            // dependsOn makes the upload task wait for the shrinker and pulls the shrinker into
            // any build that asks for the upload.
            it.dependsOn(obfuscationTask)
            logger.debug("DeobfuscationArtifactUploadTask now depends on task=${obfuscationTask.name}")
        }

        obfuscationTask.configure {
            logger.debug("Starting to configure task=${it.name}")
            // finalizedBy schedules the upload task to run after the shrinker whenever the
            // shrinker runs, so an ordinary build triggers the upload without requesting it
            // explicitly.
            with(it) { finalizedBy(deobfuscationArtifactUploadTaskProvider) }
            logger.debug("Task=${it.name} now is finalizedBy DeobfuscationArtifactUploadTask")
        }

        logger.info("Successfully registered Gradle task: " +
                            "{name=${deobfuscationArtifactUploadTaskProvider.name}, variant=${variant.name}}.")
        return true
    }
}
