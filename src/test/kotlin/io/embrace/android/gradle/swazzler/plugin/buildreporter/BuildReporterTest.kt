/*
 * Checks that the build-data reporter posts one JSON report to a MockWebServer when a build
 * finishes, and posts nothing when a property turns it off. load builds the sample app and wires a
 * BuildDataSender over OkHttp to the server's base URL. It then lists debug and release variant
 * configurations and passes them, together with the plugin's build id provider, to
 * BuildReporterFactory. Only the release resource injection runs, so only release should get a
 * build id, and that id is matched against the generated resource files.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.TestApp
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class BuildReporterTest {

    @TempDir
    lateinit var dir: File

    private val server = MockWebServer()

    /** The sample app with a reporter that posts to [server], on the build id provider the plugin set up. */
    private fun load(app: File, properties: Map<String, String> = emptyMap()): Project {
        val project = TestApp.load(TestApp.create(app.apply { mkdirs() }), properties)
        val sender = BuildDataSender(OkHttpNetworkService(OkHttpClient(), server.url("").toString().getBaseUrl(), false), Gson())
        val variants = project.objects.listProperty(VariantConfiguration::class.java)
        listOf("debug", "release").forEach {
            // The variants differ only in their name, so the report's order and build ids are what
            // tell them apart.
            variants.add(VariantConfiguration(TestApp.APP_ID, TestApp.API_TOKEN, null, "1.0", null, it, "1.0"))
        }
        BuildReporterFactory(sender, SystemWrapper(), SwazzlerConfiguration(false, false, false), project.buildBuildIdProvider())
            .buildReporter(project, variants)
        return project
    }

    @Test
    fun `sends one report with the build ids the build's tasks got at the end of the build, unless disabled`() = server.use {
        server.enqueue(MockResponse())
        val project = load(dir.resolve("on"))
        Example.run(project, "injectEmbraceResourcesRelease")
        Example.finish(project)

        // Exactly one request arrives, so the report is not sent once per variant or once per
        // task.
        assertEquals(1, server.requestCount)
        val request = server.takeRequest()
        assertEquals(EmbraceEndpoint.BUILD_DATA.url, request.path)
        val json = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("7.6", json["gradleVersion"].asString)
        assertEquals(AgpVersion.CURRENT.version, json["agpVersion"].asString)
        val variants = json["variantMetadata"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("debug", "release"), variants.map { it["variantName"].asString })
        // The debug injection task never ran, so its entry has no buildId field, which the
        // JsonObject lookup returns as null.
        assertEquals(null, variants[0]["buildId"])
        val resources = dir.resolve("on/build/generated/embrace/res/release/values")
        // The release id must appear in one of the generated resource files, which ties the
        // reported id to the injected one. The variant entry serves as the failure message.
        assertTrue(resources.listFiles()!!.any { variants[1]["buildId"].asString in it.readText() }, variants[1].toString())

        // A second app with collection off is finished against the same server, and the count
        // staying at 1 shows that it sent nothing.
        Example.finish(load(dir.resolve("off"), mapOf("embrace.disableCollectBuildData" to "true")))
        assertEquals(1, server.requestCount)
    }
}
