package io.embrace.android.gradle.swazzler

import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.Project
import java.io.File

/**
 * A sample Android app folder for tests, run through the example that plays Gradle's part.
 */
object TestApp {
    /**
     * The tests look for this id and the token in upload bodies, so changing either changes what
     * those checks match.
     */
    const val APP_ID = "abcde"
    const val API_TOKEN = "0123456789abcdef0123456789abcdef"
    const val CONFIG = """{"app_id": "$APP_ID", "api_token": "$API_TOKEN"}"""
    const val BUILD = """
        apply plugin: 'com.android.application'
        apply plugin: 'io.embrace.swazzler'
        android {
            defaultConfig { versionName '1.0' }
            buildTypes { release { minifyEnabled true } }
        }
    """

    /**
     * Writes build.gradle ([build] followed by [extraBuild]), src/main/embrace-config.json unless [config] is null,
     * and the given files (path to text) into [dir].
     */
    fun create(
        dir: File,
        extraBuild: String = "",
        config: String? = CONFIG,
        files: Map<String, String> = emptyMap(),
        build: String = BUILD
    ): File {
        dir.mkdirs()
        // [extraBuild] is appended after [build], so it can add blocks such as dependencies or
        // swazzler. Each call overwrites the file.
        dir.resolve("build.gradle").writeText(build + extraBuild)
        // A null [config] writes no config file; tests use this for an app with no app id.
        config?.let { write(dir, "src/main/embrace-config.json", it) }
        files.forEach { (path, text) -> write(dir, path, text) }
        return dir
    }

    fun load(dir: File, properties: Map<String, String> = emptyMap()): Project = Example.load(dir, properties)

    /** Points the symbol store at [server] and turns the build data report off, so [server] sees only uploads. */
    fun uploadsTo(server: MockWebServer): Map<String, String> =
        mapOf("embrace.baseUrl" to server.url("").toString().trimEnd('/'), "embrace.disableCollectBuildData" to "true")

    /**
     * Creates parent folders so [files] can name nested paths such as src/main/java/app/X.java.
     */
    private fun write(dir: File, path: String, text: String) =
        dir.resolve(path).apply { parentFile.mkdirs() }.writeText(text)

    /** The throwable in the cause chain of [throwable] that has type [T]. */
    inline fun <reified T : Throwable> causeOf(throwable: Throwable): T? =
        generateSequence(throwable) { it.cause }.filterIsInstance<T>().firstOrNull()
}
