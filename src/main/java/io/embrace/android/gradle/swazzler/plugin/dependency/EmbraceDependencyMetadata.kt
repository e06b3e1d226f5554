/*
 * Describes the embrace artifacts the plugin can add; each subclass fixes the group and artifact,
 * and the caller supplies the version, except Core, which defaults to the plugin's own build
 * version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import wellenia.BuildConfig

/**
 * Coordinates of an embrace artifact that the plugin can install.
 */
sealed class EmbraceDependencyMetadata(val group: String, val artefact: String, val version: String) {

    /**
     * This is the group:name:version notation that Gradle accepts when a dependency is added as a
     * string.
     */
    fun gradleShortNomenclature(): String = "$group:$artefact:$version"

    class Core(version: String = BuildConfig.VERSION) : EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-sdk", version)

    class OkHttp(version: String) : EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-okhttp3", version)

    class Volley(version: String) : EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-volley", version)
}

private const val EMBRACE_GROUP = "io.embrace"
