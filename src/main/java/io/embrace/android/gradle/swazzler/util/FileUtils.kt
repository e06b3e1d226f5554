package io.embrace.android.gradle.swazzler.util

import java.io.File

object FileUtils {

    /**
     * The file at [path], or null when nothing exists there.
     */
    @JvmStatic
    fun getFileAtPath(path: String): File? = File(path).takeIf { it.exists() }
}
