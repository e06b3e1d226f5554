/*
 * Registers, for each application variant, an upload task for native symbols and decides which
 * task it should run after. execute skips variants whose task already exists; otherwise it
 * registers "ndkUploadTask" with inputs taken from the Embrace extension and its per-variant
 * entry, and attaches an action to the variant's merge-resources task. A lazy configure block then
 * either disables the task when NDK support is off, or sets its NDK type and a mustRunAfter
 * ordering based on the project type, Unity or native. Any exception thrown while registering is
 * logged, reported and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.util.ProjectType
import io.embrace.android.gradle.swazzler.util.checkNotNull
import org.gradle.api.Action
import org.gradle.api.Project

class NdkUploadTaskRegistration(
        val project: Project,
        val androidExtension: AppExtension
) : Action<ApplicationVariant> {
    private val logger = Logger.newLogger(this::class.java)
    /**
     * kotlin.checkNotNull throws IllegalStateException when the extension is absent. Constructing
     * this class therefore fails unless SentryLoggerExtension was added to the project first.
     */
    private val sentryLoggerExtension: SentryLoggerExtension =
        kotlin.checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java))
    /**
     * The logger is read from the provider once, at construction. Gradle's Provider.get throws if
     * the provider has no value at that moment.
     */
    private val sentryLogger: SentryLogger = sentryLoggerExtension.sentryLogger.get()
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    override fun execute(variant: ApplicationVariant) {
        val variantData = AndroidCompactedVariantData.from(variant)
        logger.debug("Starting to execute NdkUploadTaskRegistration for variant=${variantData.name}")
        logger.debug("Ndk has been detected.")
        // When this check reports the task already present for the variant, the method returns
        // before the try block, so nothing below runs again for that variant.
        if (isTaskRegistered(project, "ndkUploadTask", variantData)) {
            logger.debug(
                    "NDK symbols upload task found for variant ${variantData.name} in the task graph. " +
                            "Skipping task registration."
            )
            return
        }
        try {
            val ndkUploadTaskProvider = project.registerTask(
                    name = "ndkUploadTask",
                    taskClass = NdkUploadTask::class.java,
                    variant = variant,
                    configurationAction = Action<NdkUploadTask> {
                        // Inputs come from two places. The API token, symbol host URL, Unity
                        // symbols directory and NDK flag come from the project-wide extension; the
                        // app ID and build ID come from the entry named after this variant.
                        it.androidExtensionProperty.set(androidExtension)
                        it.apiToken.set(embraceExtensionInternal.apiToken)
                        // Throws if no per-variant extension was created under this variant's
                        // name.
                        val variantExt = embraceExtensionInternal
                            .variants
                            .getByName(variant.name)
                        it.appId.set(variantExt.appId)
                        it.buildId.set(variantExt.buildId)
                        it.urlSymbolUpload.set(embraceExtensionInternal.symbolStoreHostUrl)
                        it.unitySymbolsDir.set(embraceExtensionInternal.unitySymbolsDir)
                        it.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)
                    }
            )
            variant.mergeResourcesProvider.configure(
                    createMergeResourcesAction(ndkUploadTaskProvider)
            )
            logger.debug("Depends on successfully added")
            logger.debug("Will attempt to configure task=${ndkUploadTaskProvider.name}")
            // This block runs when the task is realized, which can happen after the try block has
            // exited. An exception thrown inside it is therefore not necessarily caught by the
            // handler below.
            ndkUploadTaskProvider.configure {
                logger.debug("Starting to configure NdkUploadTask")
                val ndkEnabled = embraceExtensionInternal?.ndkEnabled?.get() ?: false

                // Disabling keeps the task registered but makes Gradle skip its actions, and none
                // of the type-specific ordering below is applied.
                if (!ndkEnabled) {
                    logger.debug("Ndk is not enabled. There is no need to configure NdkUploadTask, disabling it.")
                    it.isEnabled = false
                    return@configure
                }
                val type =
                    embraceExtensionInternal?.projectType?.get()
                // A null project type, or any value other than UNITY or NATIVE, goes to the else
                // branch. That branch leaves ndkType and the task ordering untouched, and the task
                // stays enabled.
                when (type) {
                    ProjectType.UNITY -> {
                        logger.debug("Configuring ndk for unity")
                        // For Unity the type is set before any lookup, so it stays UNITY even when
                        // none of the merge tasks below exist.
                        it.ndkType = NdkUploadTask.NdkType.UNITY
                        // For variant "release" the three names looked up are
                        // "mergeReleaseJniLibFolders",
                        // "transformNativeLibsWithMergeJniLibsForRelease" and
                        // "mergeReleaseNativeLibs". Any lookup may return null; here a missing
                        // task is only logged.
                        val mergeJniLibFolders = "merge${variantData.name.capitalize()}JniLibFolders"
                        val mergeJniLibrariesTask = tryGetTaskProvider(project, mergeJniLibFolders)
                        if (mergeJniLibrariesTask != null) {
                            logger.debug("task=$mergeJniLibFolders successfully found")
                        } else {
                            logger.debug("task=$mergeJniLibFolders not found")
                        }
                        val transformNativeLibsWithMergeJniLibs =
                            "transformNativeLibsWithMergeJniLibsFor${variantData.name.capitalize()}"
                        val transformJniLibrariesTask = tryGetTaskProvider(project, transformNativeLibsWithMergeJniLibs)
                        if (transformJniLibrariesTask != null) {
                            logger.debug("task=$transformNativeLibsWithMergeJniLibs successfully found")
                        } else {
                            logger.debug("task=$transformNativeLibsWithMergeJniLibs not found")
                        }
                        val mergeNativeLibs = "merge${variantData.name.capitalize()}NativeLibs"
                        val mergeNativeLibsTask = tryGetTaskProvider(project, mergeNativeLibs)
                        if (mergeNativeLibsTask != null) {
                            logger.debug("task=$mergeNativeLibs successfully found")
                        } else {
                            logger.debug("task=$mergeNativeLibs not found")
                        }
                        // Ordering is added only when the JNI folder merge task exists. Within
                        // that case the transform task is preferred over the native-libs merge
                        // task, and at most one mustRunAfter is set.
                        if (isTaskRegistered(mergeJniLibrariesTask)) {
                            logger.debug("task=${mergeJniLibrariesTask?.name} is registered")
                            if (isTaskRegistered(transformJniLibrariesTask)) {
                                logger.debug("task=${transformJniLibrariesTask?.name} is registered")
                                logger.debug("NdkUploadTask must run after transformJniLibrariesTask")
                                // mustRunAfter only orders the tasks and does not pull
                                // transformJniLibrariesTask into the build; if neither later task is
                                // registered, no ordering is added.
                                it.mustRunAfter(transformJniLibrariesTask)
                                logger.debug("Successfully set NdkUploadTask to run after transformJniLibrariesTask")
                            } else if (isTaskRegistered(mergeNativeLibsTask)) {
                                logger.debug("task=${mergeNativeLibsTask?.name} is registered")
                                logger.debug("NdkUploadTask must run after mergeNativeLibsTask")
                                it.mustRunAfter(mergeNativeLibsTask)
                                logger.debug("Successfully set NdkUploadTask to run after mergeNativeLibsTask")
                            } else {
                                logger.debug(
                                    "Neither task=" +
                                            "${transformJniLibrariesTask?.name} and " +
                                            "task=${mergeNativeLibsTask?.name} are registered."
                                )
                            }
                        } else {
                            logger.debug("task=${mergeJniLibrariesTask?.name} is not registered")
                        }
                    }
                    ProjectType.NATIVE -> {
                        logger.debug("Configuring ndk for native")
                        val externalNativeBuildTaskName =
                            "externalNativeBuild${variantData.name.capitalize()}"
                        val externalNativeBuildTask =
                            tryGetTaskProvider(project, externalNativeBuildTaskName)
                        if (externalNativeBuildTask != null) {
                            logger.debug("task=$externalNativeBuildTaskName successfully found")
                        } else {
                            logger.debug("task=$externalNativeBuildTaskName not found")
                        }
                        if (isTaskRegistered(externalNativeBuildTask)) {
                            logger.debug(
                                "Task=$externalNativeBuildTaskName is registered"
                            )
                            // Unlike the Unity branch, the NATIVE type is set only when the
                            // external native build task is registered; otherwise ndkType keeps
                            // whatever value the task already held.
                            it.ndkType = NdkUploadTask.NdkType.NATIVE
                            logger.debug("NdkUploadTask must run after externalNativeBuildTask")
                            it.mustRunAfter(externalNativeBuildTask)
                            logger.debug(
                                "Successfully set NdkUploadTask to run after " +
                                        externalNativeBuildTaskName
                            )
                        } else {
                            logger.debug("task=$externalNativeBuildTaskName is not registered")
                        }
                    }
                    else -> {
                        logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                    }
                }
            }
        }
        catch (ex: Exception) {
            // After logging, the exception is passed to the test checkpoint and sent through the
            // Sentry logger, then rethrown so Gradle still sees the failure and the build stops
            // instead of silently continuing.
            logger.error("Error while registering NdkUploadTask for variant=${variantData.name}.", ex)
            TestCheckpoints.exception(ex)
            sentryLogger.sendException(ex)
            throw ex
        }
    }
}
