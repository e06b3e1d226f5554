package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Project
import java.io.File

object UnitySymbolFilesManager {

    /** Where a Unity export keeps the symbols of its libraries, one folder per architecture. */
    private const val UNITY_EXPORT_SYMBOLS_PATH = "unityLibrary/symbols"

    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    /**
     * The configured symbols_dir, relative to the project folder, else the Unity export's symbols folder under the
     * root project; a folder that does not exist gives no dir.
     */
    fun getSymbolsDir(
        project: Project,
        variantData: AndroidCompactedVariantData,
        unityConfig: UnityConfig?
    ): UnitySymbolsDir {
        // A configured path resolves against this project's folder, the default against the root
        // project's, e.g. rootDir/unityLibrary/symbols.
        val dir = unityConfig?.symbolsDir?.let { project.file(it) }
            ?: File(project.rootDir, UNITY_EXPORT_SYMBOLS_PATH)
        logger.debug("Unity symbols folder of variant=${variantData.name}: ${dir.path} (exists=${dir.isDirectory})")
        // A missing folder, or a plain file at that path, gives UnitySymbolsDir(null) instead of
        // an error.
        return UnitySymbolsDir(dir.takeIf { it.isDirectory })
    }
}
