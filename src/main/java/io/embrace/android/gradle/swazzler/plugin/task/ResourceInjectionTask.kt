/*
 * Gradle task that writes a build info resource file for one variant into a generated directory
 * under the build folder, using ResourceInjector. Its inputs are declared as Gradle properties, so
 * a change to any of them makes the task run again. The output directory is fixed in onInit, which
 * GradleTask.init calls after variantInfo has been set.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import java.io.IOException

internal open class ResourceInjectionTask : GradleTask() {

    companion object {
        const val NAME = "injectEmbraceResources"
        private const val GENERATED_RESOURCE_PATH = "generated/embrace/res"
    }

    private val logger = Logger.newLogger(ResourceInjectionTask::class.java)

    @get:OutputDirectory
    val generatedEmbraceResourcesDirectory: DirectoryProperty = getObjects().directoryProperty()

    @get:Input
    val buildId: Property<String> = getObjects().property(String::class.java)

    @get:Input
    val appId: Property<String> = getObjects().property(String::class.java)

    @get:Input
    val ndkEnabled: Property<Boolean> = getObjects().property(Boolean::class.java)

    /**
     * Optional, so it may be left unset, in which case null is passed on to the injector.
     */
    @get:Input
    @Optional
    val sdkConfig: Property<String> = getObjects().property(String::class.java)

    @get:Input
    val buildTypeName: Property<String> = getObjects().property(String::class.java)

    @get:Input
    @Optional
    val flavorName: Property<String> = getObjects().property(String::class.java)

    override fun onInit() {
        // With a dirName of freeDebug, the output resolves to
        // <buildDir>/generated/embrace/res/freeDebug, which keeps each variant's files apart.
        val path = "$GENERATED_RESOURCE_PATH/${variantInfo.get().dirName}"
        generatedEmbraceResourcesDirectory.set(project.layout.buildDirectory.dir(path))
        logger.info("Build info directory generated in the following path:$path")
    }

    override fun onRun() {
        try {
            ResourceInjector().writeBuildInfoFile(
                generatedEmbraceResourcesDirectory.asFile.get(),
                object : ResourceInjector.Configuration {
                    override fun getAppId(): String = this@ResourceInjectionTask.appId.get()
                    override fun getNdkEnabled(): Boolean = this@ResourceInjectionTask.ndkEnabled.get()
                    override fun getSdkConfig(): String? = this@ResourceInjectionTask.sdkConfig.orNull
                    override fun getBuildTypeName(): String = this@ResourceInjectionTask.buildTypeName.get()
                    override fun getFlavorName(): String? = this@ResourceInjectionTask.flavorName.orNull
                    override fun getBuildId(): String = this@ResourceInjectionTask.buildId.get()
                }
            )
        } catch (ex: IOException) {
            sentryLogger.get().sendException(ex)
            throw TaskException("The build info file generation failed.", ex)
        }
    }
}
