/*
 * Checks the plugin's configuration on sample projects that TestApp.create writes into the JUnit
 * temp folder and TestApp.load loads, sometimes with embrace.* properties. Two tests read the
 * loaded EmbraceExtensionInternal through internal() to see where the per-variant app id, API
 * token and build id came from. The others check VariantConfigurationValidator directly, the error
 * for a bad instrumentation scope, and the checkpoints file.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationValidator
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationValidator.VariantConfigurationSourceType.CONFIG_FILE
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SwazzlerPluginTest {

    @TempDir
    lateinit var dir: File

    /**
     * getByType throws when the extension is missing, so every use also checks that the plugin
     * registered it.
     */
    private fun Project.internal() = extensions.getByType(EmbraceExtensionInternal::class.java)

    @Test
    fun `every variant gets the app id, token and its own build id from embrace-config json`() {
        val extension = TestApp.load(TestApp.create(dir)).internal()
        val debug = extension.variants.getByName("debug")
        val release = extension.variants.getByName("release")

        assertEquals(TestApp.APP_ID, debug.appId.get())
        assertEquals(TestApp.APP_ID, release.appId.get())
        assertEquals(TestApp.API_TOKEN, extension.apiToken.get())
        // Two reads of the release build id agree; the next line shows each variant gets its own.
        assertEquals(release.buildId.get(), release.buildId.get())
        assertNotEquals(debug.buildId.get(), release.buildId.get())
    }

    @Test
    fun `the config file wins over the embrace block, which serves when there is no file`() {
        // The block's app id and 32-character token differ from TestApp's, so each assertion shows
        // which source won.
        val block = "\nembrace { appId = 'zyxwv'; apiToken = '${"b".repeat(32)}' }\n"
        val fromFile = TestApp.load(TestApp.create(dir.resolve("file"), block)).internal()
        assertEquals(TestApp.APP_ID, fromFile.variants.getByName("release").appId.get())

        val fromBlock = TestApp.load(TestApp.create(dir.resolve("block"), block, config = null)).internal()
        assertEquals("zyxwv", fromBlock.variants.getByName("release").appId.get())
        assertEquals("b".repeat(32), fromBlock.apiToken.get())

        // With neither source, loading still succeeds and the app id is simply absent.
        val none = TestApp.load(TestApp.create(dir.resolve("none"), config = null)).internal()
        assertTrue(none.variants.getByName("release").appId.orNull == null)
    }

    @Test
    fun `the validator rejects app ids and tokens of the wrong length`() {
        // The variant name release is the one the error message is expected to name.
        fun config(appId: String?, token: String) = VariantConfiguration(appId, token, null, null, null, "release", null)

        // A five-character app id passes; a null or four-character id and the token "short" fail.
        assertNotNull(VariantConfigurationValidator.validate(config("abcde", TestApp.API_TOKEN), CONFIG_FILE))
        listOf(config(null, TestApp.API_TOKEN), config("abcd", TestApp.API_TOKEN), config("abcde", "short")).forEach {
            val error = assertThrows<IllegalArgumentException> { VariantConfigurationValidator.validate(it, CONFIG_FILE) }
            assertTrue(error.message!!.contains("embrace-config.json of variant=release"), error.message)
        }
    }

    @Test
    fun `an unknown instrumentation scope stops the build with the allowed values`() {
        val error = assertThrows<Exception> {
            TestApp.load(TestApp.create(dir), mapOf("embrace.instrumentationScope" to "WRONG"))
        }
        // Loading wraps the failure, so the test searches the cause chain for a SwazzlerException,
        // whose own cause lists the allowed scopes.
        val wrapped = TestApp.causeOf<SwazzlerException>(error)
        assertNotNull(wrapped)
        assertTrue(wrapped!!.cause!!.message!!.contains("ALL, PROJECT"), wrapped.cause!!.message)
    }

    @Test
    fun `test checkpoints name the registered tasks`() {
        TestApp.load(TestApp.create(dir), mapOf("embrace.testingCheckpoints" to "true"))
        // With embrace.testingCheckpoints set, loading writes a checkpoints file into the project
        // folder, one event per line.
        val checkpoints = dir.resolve(TestCheckpoints.FILE_NAME).readLines()

        assertEquals("started", checkpoints.first())
        assertTrue("registered:injectEmbraceResourcesRelease" in checkpoints, checkpoints.toString())
        assertTrue("finished" in checkpoints)
    }
}
