/*
 * Checks which libraries the plugin adds to the implementation configuration, with both the new
 * and the old dependency installer. implementation creates a fresh app on each call. Its build
 * script sets the installer switch plus any extra switches and declares the given coordinates. The
 * call then returns that configuration's dependencies as sorted group:name:version strings, so the
 * expected lists must be sorted too.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.TestApp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import java.io.File

class DependenciesInstallerTest {

    @TempDir
    lateinit var dir: File

    private fun implementation(newInstaller: Boolean, declared: List<String>, switches: String = ""): List<String> {
        // The folder is named by how many entries dir already holds, so successive calls get app0,
        // app1, app2 and never share a build.
        val app = dir.resolve("app${dir.list()!!.size}").apply { mkdirs() }
        val build = "\nswazzler { useNewDependencyInstaller = $newInstaller; $switches }\n" +
            "dependencies { ${declared.joinToString("; ") { "implementation '$it'" }} }\n"
        return TestApp.load(TestApp.create(app, build)).configurations.getByName("implementation")
            .dependencies.map { "${it.group}:${it.name}:${it.version}" }.sorted()
    }

    @ParameterizedTest
    @ValueSource(booleans = [true, false])
    fun `installs the core and the modules of declared libraries at the core's version`(newInstaller: Boolean) {
        // Declaring okhttp alone adds the core and the okhttp3 module, both at 5.9.2.
        assertEquals(
            listOf(OKHTTP, "$EMBRACE:embrace-android-okhttp3:5.9.2", "$EMBRACE:embrace-android-sdk:5.9.2"),
            implementation(newInstaller, listOf(OKHTTP))
        )
        // A declared core sets the version of every module; a declared module is not added again.
        val declared = listOf(OKHTTP, VOLLEY, "$EMBRACE:embrace-android-sdk:5.8.0", "$EMBRACE:embrace-android-volley:5.8.0")
        // With the core declared at 5.8.0, the okhttp3 module is added at 5.8.0 as well, and the
        // declared volley module still appears only once.
        assertEquals(
            (declared + "$EMBRACE:embrace-android-okhttp3:5.8.0").sorted(),
            implementation(newInstaller, declared)
        )
        // With disableDependencyInjection set, only the declared library remains.
        assertEquals(listOf(OKHTTP), implementation(newInstaller, listOf(OKHTTP), "disableDependencyInjection = true"))
    }

    private companion object {
        const val OKHTTP = "com.squareup.okhttp3:okhttp:4.12.0"
        const val VOLLEY = "com.android.volley:volley:1.2.1"
        const val EMBRACE = "io.embrace"
    }
}
