/*
 * Checks the string resources that the injection task writes into each variant's
 * embrace_build_info.xml, and that the task fails without an app id. strings parses that file with
 * the JDK DOM parser and maps each string element's name attribute to its text content. XML
 * entities are decoded by then, but backslash escapes remain.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.TestApp
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

class ResourceInjectionTaskTest {

    @TempDir
    lateinit var dir: File

    /** The string resources of [variant]'s build-info file, name to raw (still escaped) text. */
    private fun strings(app: File, variant: String): Map<String, String> {
        val file = app.resolve("build/generated/embrace/res/$variant/values/embrace_build_info.xml")
        val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string")
        return (0 until nodes.length).map { nodes.item(it) }
            .associate { it.attributes.getNamedItem("name").nodeValue to it.textContent }
    }

    @Test
    fun `each variant's build info file holds its values, escaped, and its own build id`() {
        // The sdk_config tag holds an apostrophe, double quotes, @ and angle brackets, so the
        // escaping of resource text is exercised.
        val config = """{"app_id": "${TestApp.APP_ID}", "api_token": "${TestApp.API_TOKEN}", "sdk_config": {"tag": "it's \"@x\" <b>"}}"""
        val app = TestApp.create(dir, config = config)
        val project = TestApp.load(app)
        Example.run(project, "injectEmbraceResourcesRelease", "injectEmbraceResourcesDebug")

        val release = strings(app, "release")
        val debug = strings(app, "debug")
        val variants = project.extensions.getByType(EmbraceExtensionInternal::class.java).variants
        assertEquals(TestApp.APP_ID, release["emb_app_id"])
        assertEquals("release", release["emb_build_type"])
        assertEquals("false", release["emb_ndk_enabled"])
        // The nested config is written as compact JSON. The apostrophe gets a backslash, and the
        // JSON's own \" becomes \\\". The raw string keeps every backslash literal, and <b>
        // appears decoded after parsing.
        assertEquals("""{\"tag\":\"it\'s \\\"@x\\\" <b>\"}""", release["emb_sdk_config"])
        // There is no flavor, so the file has no emb_build_flavor entry at all.
        assertEquals(null, release["emb_build_flavor"])
        assertEquals(variants.getByName("release").buildId.get(), release["emb_build_id"])
        assertEquals(variants.getByName("debug").buildId.get(), debug["emb_build_id"])
        // Each variant gets its own id, so the debug and release files must differ.
        assertNotEquals(release["emb_build_id"], debug["emb_build_id"])
    }

    @Test
    fun `a variant without app id fails the task`() {
        // config = null leaves embrace-config.json out, so no variant has an app id.
        val project = TestApp.load(TestApp.create(dir, config = null))
        val error = assertThrows<Exception> { Example.run(project, "injectEmbraceResourcesRelease") }
        // The build error is the failure message, and the TaskException is searched for along its
        // cause chain.
        assertNotNull(TestApp.causeOf<TaskException>(error), error.toString())
    }
}
