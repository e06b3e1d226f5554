/*
 * Lists the per-architecture output folders of an external native build task, choosing how to
 * reach them by AGP version. From AGP 7.2.0 the obj folder is read by reflection as a
 * DirectoryProperty, then searched for an obj and then a local subfolder. Older versions list the
 * task's objFolder directly. A failed lookup is logged, reported to the shared Sentry logger and
 * gives an empty array.
 */
package io.embrace.android.gradle.swazzler.plugin.task.actions

import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.AgpVersion
import java.io.File
import java.io.FilenameFilter
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property

class ObjFolderCompatibilityHelper(
    private val logger: Logger<Any>,
    private val sentryLogger: Property<SentryLogger>
) {
    /**
     * Returns null only on the pre-7.2.0 path, because File.listFiles gives null when objFolder is
     * not a readable directory.
     */
    fun getArchitectureFiles(task: ExternalNativeBuildTask): Array<File>? =
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
            getArchitectureFilesUsingNewApi(task)
        } else {
            task.objFolder.run {
                logger.debug("obj folder path: $path")
                listFiles()
            }
        }

    private fun getArchitectureFilesUsingNewApi(task: ExternalNativeBuildTask): Array<File> {
        logger.debug("Trying to get obj folder for AGP >= 7.2.0")
        // A result that is not a DirectoryProperty becomes null through the safe cast and ends up
        // as an empty array below.
        val objFolderDirectory = try {
            task::class.java.getMethod("getObjFolder")
                // Function is public, no need to change its accessibility
                // noinspection UsePropertyAccessSyntax
                .invoke(task) as? DirectoryProperty
        } catch (e: NoSuchMethodException) {
            logger.error("Get obj folder failed.", e)
            sentryLogger.get().sendException(e)
            return arrayOf()
        }

        return getArchitectureFolders(objFolderDirectory)
    }

    private fun getArchitectureFolders(
        objFolderDirectory: DirectoryProperty?
    ): Array<File> {
        val objFolderDirectoryFile = objFolderDirectory?.asFile?.orNull
        logger.debug("obj folder path: ${objFolderDirectoryFile?.path}")
        // Takes the first child named obj, then its first child named local. For example,
        // obj/local holding arm64-v8a and x86 returns those two folders.
        val objFolder = objFolderDirectoryFile
            ?.listFiles(FilenameFilter { _, name -> name == "obj" })
            ?.getOrNull(0)
        val localFolder = objFolder
            ?.listFiles(FilenameFilter { _, name -> name == "local" })
            ?.getOrNull(0)
        // Prefer the "local" subfolder's contents, falling back to the obj folder itself
        return localFolder?.listFiles() ?: objFolder?.listFiles() ?: arrayOf()
    }
}
