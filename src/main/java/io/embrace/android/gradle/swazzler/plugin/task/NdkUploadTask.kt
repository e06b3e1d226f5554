/*
 * Sends the native shared objects of one variant to the NDK endpoint of the symbol upload URL. The
 * ndkType set at configuration picks the folders: NATIVE goes through the variant's external
 * native build providers, UNITY lists the Unity symbols folder, and null yields none. Each
 * folder's .so files become form parts after the app, token and id from newUploadForm. When none
 * are found, no request is made.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.constant.HttpConstants
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.task.actions.ObjFolderCompatibilityHelper
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import java.io.File
import java.io.IOException

/**
 * Uploads the variant's native shared objects, one form part per object named by its architecture, in one request.
 */
internal open class NdkUploadTask : GradleUploadTask() {

    /** Where the shared objects come from. */
    enum class NdkType { UNITY, NATIVE }

    private val logger = Logger.newLogger<Any>(NdkUploadTask::class.java)

    /** Used at execution to reach the variant's external native build tasks. */
    @get:Internal
    val androidExtensionProperty: Property<AppExtension> = getObjects().property(AppExtension::class.java)

    @get:Internal
    val unitySymbolsDir: Property<UnitySymbolsDir> = getObjects().property(UnitySymbolsDir::class.java)

    /**
     * As an input, a change of this value makes the task out of date.
     */
    @get:Input
    val ndkEnabled: Property<Boolean> = getObjects().property(Boolean::class.java)

    /** Set when the task is configured; null when no source of shared objects was found. */
    @get:Internal
    var ndkType: NdkType? = null

    override fun onRun() {
        super.onRun()
        val architectureDirs = when (ndkType) {
            NdkType.NATIVE -> nativeArchitectureDirs()
            // listFiles gives null for an absent or unreadable folder, which orEmpty turns into no
            // folders; plain files listed here yield no .so files in the next step.
            NdkType.UNITY -> unitySymbolsDir.get().dir?.listFiles()?.toList().orEmpty()
            null -> emptyList()
        }
        // Only direct children ending in .so count, so arm64-v8a/libgame.so gives the pair
        // (arm64-v8a, libgame.so).
        val sharedObjects = architectureDirs.flatMap { arch ->
            arch.listFiles { file -> file.name.endsWith(".so") }.orEmpty().map { arch.name to it }
        }
        if (sharedObjects.isEmpty()) {
            logger.warn("No shared objects found for variant=${variantInfo.get().name} (ndkType=$ndkType); nothing uploaded.")
            return
        }
        val body = newUploadForm()
            .apply {
                // Each part is named by its folder, so two objects of one architecture send two
                // parts with the same name.
                sharedObjects.forEach { (arch, file) ->
                    addFormDataPart(arch, file.name, file.asRequestBody(HttpConstants.MEDIA_TYPE_OCTET_STREAM))
                }
            }
            .build()
        // Only I/O errors fail the task; a non-2xx answer is just logged by onError.
        try {
            executeUpload(urlSymbolUpload.get() + EmbraceEndpoint.NDK.url, body, object : UploadResponse {
                override fun onResponse(body: ResponseBody) =
                    logger.info("Uploaded ${sharedObjects.size} shared objects {variant=${variantInfo.get().name} build_id=${buildId.get()}}")

                override fun onError(message: String, code: Int) =
                    logger.warn("Failed to upload NDK symbols {variant=${variantInfo.get().name} build_id=${buildId.get()}}. status=$code error=$message")
            })
        } catch (e: IOException) {
            throw TaskException("Failed uploading NDK symbols.", e)
        }
    }

    /** The architecture folders of each external native build of this variant. */
    private fun nativeArchitectureDirs(): List<File> {
        val objFolderHelper = ObjFolderCompatibilityHelper(logger, sentryLogger)
        // first throws NoSuchElementException when no application variant has this variant's name;
        // a null from getArchitectureFiles adds no folders.
        return androidExtensionProperty.get().applicationVariants
            .first { it.name == variantInfo.get().name }
            .externalNativeBuildProviders
            .flatMap { objFolderHelper.getArchitectureFiles(it.get())?.toList().orEmpty() }
    }
}
