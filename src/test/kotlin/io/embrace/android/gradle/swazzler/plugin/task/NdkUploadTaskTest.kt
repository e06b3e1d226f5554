/*
 * Checks the native symbol upload to a MockWebServer and the project type and ndk default that the
 * plugin decides. load adds the API token to the given config by replacing its closing brace, and
 * it targets the uploads at the server. upload queues one response, runs the given tasks, finishes
 * the build and checks the request path and ids. The three tests cover the shared objects of an
 * ndk-build, the symbols folder of a Unity export, and the rules that pick UNITY, NATIVE or OTHER
 * without running a build.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.TestApp
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.ProjectType
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class NdkUploadTaskTest {

    @TempDir
    lateinit var dir: File

    private val server = MockWebServer()

    /**
     * Points the app at an ndk-build makefile, which is what makes the plugin treat it as native.
     */
    private val nativeBuild = "\nandroid { externalNativeBuild { ndkBuild { path file('src/main/jni/Android.mk') } } }\n"

    private fun load(app: String, config: String, extraBuild: String = "", files: Map<String, String>): Project =
        TestApp.load(
            TestApp.create(dir.resolve(app).apply { mkdirs() }, extraBuild, config.replace("}", ", \"api_token\": \"${TestApp.API_TOKEN}\"}"), files),
            TestApp.uploadsTo(server)
        )

    /** Runs [tasks] and returns the one upload's body, which must be at the NDK path with the app's ids. */
    private fun upload(project: Project, vararg tasks: String): String {
        server.enqueue(MockResponse())
        Example.run(project, *tasks)
        Example.finish(project)
        val request = server.takeRequest()
        assertEquals(EmbraceEndpoint.NDK.url, request.path)
        val body = request.body.readUtf8()
        val buildId = project.extensions.getByType(EmbraceExtensionInternal::class.java).variants.getByName("release").buildId.get()
        listOf(TestApp.APP_ID, TestApp.API_TOKEN, buildId).forEach { assertTrue(body.contains(it), it) }
        return body
    }

    @Test
    fun `the native build's shared objects are uploaded with their architectures`() = server.use {
        // Each of the two architecture folders under jni/prebuilt holds a libfoo.so with its own
        // text, alongside the empty Android.mk that nativeBuild points to.
        val files = listOf("arm64-v8a", "x86_64").associate { "src/main/jni/prebuilt/$it/libfoo.so" to "so for $it" } +
            ("src/main/jni/Android.mk" to "")
        val body = upload(load("native", "{\"app_id\": \"${TestApp.APP_ID}\"}", nativeBuild, files), "externalNativeBuildRelease", "ndkUploadTaskRelease")
        listOf("arm64-v8a", "x86_64").forEach {
            // Each part must be named after its architecture, with the .so as its file name, and
            // must carry that architecture's own content.
            assertTrue(body.contains("name=\"$it\"; filename=\"libfoo.so\"") && body.contains("so for $it"), it)
        }
    }

    @Test
    fun `a unity export uploads its symbols folder after the jni transform, ndk_enabled false disables the task`() = server.use {
        // Empty tasks with these two names are registered in the app. The upload must be ordered
        // after the second of them only.
        val jniTasks = listOf("mergeReleaseJniLibFolders", "transformNativeLibsWithMergeJniLibsForRelease")
        val unity = load(
            "unity", "{\"app_id\": \"${TestApp.APP_ID}\", \"unity\": {\"symbols_dir\": \"symbols\"}}",
            jniTasks.joinToString("") { "\ntasks.register('$it')" },
            mapOf("symbols/arm64-v8a/libil2cpp.so" to "il2cpp")
        )
        // The symbols_dir in the unity config is enough for the plugin to set the project type to
        // UNITY.
        assertEquals(ProjectType.UNITY, unity.extensions.getByType(EmbraceExtensionInternal::class.java).projectType.get())
        val ndkUpload = unity.tasks.getByName("ndkUploadTaskRelease")
        // mustRunAfter resolves to the transform task alone, without mergeReleaseJniLibFolders.
        assertEquals(setOf(jniTasks[1]), ndkUpload.mustRunAfter.getDependencies(ndkUpload).map { it.name }.toSet())
        // The symbols folder's arm64-v8a entry is uploaded under its architecture name.
        assertTrue(upload(unity, "ndkUploadTaskRelease").contains("name=\"arm64-v8a\"; filename=\"libil2cpp.so\""))

        // ndk_enabled false overrides the default for a native build, so the task is still
        // registered but disabled.
        val off = load("off", "{\"app_id\": \"${TestApp.APP_ID}\", \"ndk_enabled\": false}", nativeBuild, mapOf("src/main/jni/Android.mk" to ""))
        assertFalse(off.tasks.getByName("ndkUploadTaskRelease").enabled)
    }

    @Test
    fun `unity symbols make the project UNITY, a native build NATIVE, and ndk defaults on for both`() {
        // A bare ProjectBuilder project with an AppExtension lets the type rules be checked
        // without a build.
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        val android = AppExtension(project)
        val variant = AndroidCompactedVariantData("release", "release", "", "release", null, false)
        // With no Unity config and no symbols folder under dir, the dir is null. With no native
        // build either, the type is OTHER.
        val noSymbols = UnitySymbolFilesManager.getSymbolsDir(project, variant, null)
        assertEquals(null, noSymbols.dir)
        assertEquals(ProjectType.OTHER, ProjectTypeVerifier.getProjectType(noSymbols, android))

        // Setting only a CMake path turns the same result into NATIVE.
        android.externalNativeBuild.cmake.path = project.file("CMakeLists.txt")
        assertEquals(ProjectType.NATIVE, ProjectTypeVerifier.getProjectType(noSymbols, android))

        // Once unityLibrary/symbols exists, a UnityConfig that names no folder finds it. The found
        // dir makes the type UNITY even though the CMake path is still set, so the Unity symbols
        // take precedence.
        dir.resolve("unityLibrary/symbols").mkdirs()
        val exportSymbols = UnitySymbolFilesManager.getSymbolsDir(project, variant, UnityConfig(null))
        assertEquals(dir.resolve("unityLibrary/symbols"), exportSymbols.dir)
        assertEquals(ProjectType.UNITY, ProjectTypeVerifier.getProjectType(exportSymbols, android))

        // Ndk defaults to on for UNITY and NATIVE and to off for OTHER.
        assertEquals(
            listOf(true, true, false),
            listOf(ProjectType.UNITY, ProjectType.NATIVE, ProjectType.OTHER).map(SmartDefaultsProvider::getNdkEnabledSmartDefault)
        )
    }
}
