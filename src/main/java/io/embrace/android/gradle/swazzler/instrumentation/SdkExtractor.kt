package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import java.util.Properties

/**
 * Finds the Android SDK folder the build uses.
 */
class SdkExtractor(private val project: Project) {

    private val systemWrapper = SystemWrapper()

    /**
     * `sdk.dir` from the root project's local.properties, else ANDROID_HOME, else ANDROID_SDK_ROOT; null when none.
     */
    fun sdkPath(): String? {
        val localProperties = project.rootProject.file("local.properties")
        // A missing local.properties, or one without sdk.dir, falls through to the environment;
        // sdk.dir wins over both variables.
        val sdkDir = if (localProperties.isFile) {
            Properties().apply { localProperties.inputStream().use { load(it) } }.getProperty("sdk.dir")
        } else {
            null
        }
        // When both variables are set, ANDROID_HOME wins.
        return sdkDir ?: systemWrapper.getenv("ANDROID_HOME") ?: systemWrapper.getenv("ANDROID_SDK_ROOT")
    }
}
