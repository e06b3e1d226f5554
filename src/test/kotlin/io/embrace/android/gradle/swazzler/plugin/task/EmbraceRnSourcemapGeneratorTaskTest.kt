/*
 * Checks the upload of the React Native JS bundle and its source map, which happens when the copy
 * task that follows bundling runs. reactNative writes build script lines modelled on React
 * Native's setup. bundleReleaseJsAndAssets copies the bundle and map from rn/ into the generated
 * asset and sourcemap folders, and copyReleaseBundledJs depends on it and writes a marker file.
 * load creates an app in its own folder with those files. assertUploads runs the copy task and
 * checks the single multipart request at the sourcemap endpoint. The last test calls
 * RnSourcemapPathFinder directly.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.TestApp
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class EmbraceRnSourcemapGeneratorTaskTest {

    @TempDir
    lateinit var dir: File

    private val server = MockWebServer()

    /** What React Native's Gradle script adds: the react settings unless the bundle has the default name, the bundle task and the copy task. */
    private fun reactNative(bundle: String) = (if (bundle == "index.android.bundle") "" else "project.ext.react = [bundleAssetName: '$bundle']") + """
        def bundle = tasks.create('bundleReleaseJsAndAssets') {
            ext.generatedAssetsFolders = files("${'$'}buildDir/generated/assets/react/release")
            doLast {
                copy { from 'rn'; include '*.bundle'; into "${'$'}buildDir/generated/assets/react/release" }
                copy { from 'rn'; include '*.map'; into "${'$'}buildDir/generated/sourcemaps/react/release" }
            }
        }
        tasks.create('copyReleaseBundledJs') { dependsOn bundle; doLast { file('copied').text = 'yes' } }
    """

    /**
     * Each app sits in its own folder under dir. rn/ holds the bundle under the given name and a
     * map named after it.
     */
    private fun load(app: String, extraBuild: String = "", bundle: String = "custom.bundle"): Project = TestApp.load(
        TestApp.create(dir.resolve(app).apply { mkdirs() }, reactNative(bundle) + extraBuild, files = mapOf("rn/$bundle" to "js();", "rn/$bundle.map" to "{}")),
        TestApp.uploadsTo(server)
    )

    /** Runs the copy task of [project] and checks the upload that the server received for [bundle]. */
    private fun assertUploads(project: Project, bundle: String) {
        // One response is queued per call, so each assertUploads expects exactly one request.
        server.enqueue(MockResponse())
        Example.run(project, "copyReleaseBundledJs")
        Example.finish(project)

        val request = server.takeRequest()
        assertEquals(EmbraceEndpoint.SOURCE_MAP.url, request.path)
        val body = request.body.readUtf8()
        // The build id comes from the plugin's extension for release, which is the value the
        // upload must carry.
        val buildId = project.extensions.getByType(EmbraceExtensionInternal::class.java).variants.getByName("release").buildId.get()
        // The multipart body must hold the ids, a bundle part and a sourcemap part with the file
        // names, and the bundle's own text.
        listOf(TestApp.APP_ID, TestApp.API_TOKEN, buildId, "name=\"bundle\"; filename=\"$bundle\"", "js();",
            "name=\"sourcemap\"; filename=\"$bundle.map\"").forEach { assertTrue(body.contains(it), it) }
    }

    @Test
    fun `the copy task first uploads the bundle and its map, with a custom or the default name, unless the switch is off`() = server.use {
        assertUploads(load("on"), "custom.bundle")
        // A copy of the map named after the custom bundle is also kept under
        // build/outputs/embrace/release.
        assertTrue(dir.resolve("on/build/outputs/embrace/release/custom.bundle.map").isFile)
        assertUploads(load("default", bundle = "index.android.bundle"), "index.android.bundle")

        // With disableRnBundleRetriever set, no generator task is registered, yet the copy task
        // still runs and writes its marker. The request count stays at the two uploads made
        // earlier.
        val off = load("off", "\nswazzler { disableRnBundleRetriever = true }\n")
        Example.run(off, "copyReleaseBundledJs")
        Example.finish(off)
        assertFalse(off.tasks.names.contains("embraceRNSourcemapGeneratorForRelease"))
        assertTrue(dir.resolve("off/copied").isFile)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun `the sourcemap takes a custom bundle asset name, else the default name`() {
        // The load gives the default custom.bundle name through project.ext.react.
        val project = load("finder")
        val variant = AndroidCompactedVariantData("release", "release", "", "release", null, false)
        val maps = dir.resolve("finder/build/generated/sourcemaps/react/release").apply { mkdirs() }
        // Both map files exist, so the returned file shows which name the finder chose.
        listOf("custom.bundle.map", "index.android.bundle.map").forEach { maps.resolve(it).writeText("{}") }

        assertEquals(maps.resolve("custom.bundle.map"), RnSourcemapPathFinder().getSourceMapFileReactNative(project, variant))
        // An empty bundleAssetName counts as unset, so the finder falls back to
        // index.android.bundle.map.
        project.extensions.extraProperties["react"] = mapOf("bundleAssetName" to "")
        assertEquals(maps.resolve("index.android.bundle.map"), RnSourcemapPathFinder().getSourceMapFileReactNative(project, variant))
    }
}
