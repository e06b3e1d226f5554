package io.embrace.android.gradle.swazzler.config.unity

import java.io.File
import java.io.Serializable

/**
 * The folder holding a Unity export's symbols (<dir>/<abi>/ holding .so files), or null when there is none.
 */
data class UnitySymbolsDir(val dir: File?) : Serializable {

    /**
     * Checks only that a folder was given, not that it exists on disk.
     */
    fun isDirPresent(): Boolean = dir != null
}
