package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir

object ProjectTypeVerifier {

    /**
     * A Unity symbols folder makes the project UNITY; otherwise an external native build in the android block makes
     * it NATIVE.
     */
    fun getProjectType(unitySymbolsDir: UnitySymbolsDir, androidExtension: AppExtension): ProjectType {
        val nativeBuild = androidExtension.externalNativeBuild
        return when {
            // Unity is checked first, so a Unity export that also has a native build counts as
            // UNITY.
            unitySymbolsDir.isDirPresent() -> ProjectType.UNITY
            nativeBuild.cmake.path != null || nativeBuild.ndkBuild.path != null -> ProjectType.NATIVE
            else -> ProjectType.OTHER
        }
    }
}
