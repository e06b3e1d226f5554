/*
 * Checks the upload of the R8 mapping file to a MockWebServer, which TestApp.uploadsTo sets as the
 * target. The first test runs resource injection and minification for release. It then checks that
 * one multipart request carries the app id, token, injected build id and the mapping file's text,
 * and that there is no debug upload task. The second test shows that a missing mapping file fails
 * the upload task, while a 500 answer from the server does not.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.TestApp
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class DeobfuscationArtifactUploadTaskTest {

    @TempDir
    lateinit var dir: File

    private val server = MockWebServer()

    private fun load(): Project = TestApp.load(
        TestApp.create(dir),
        TestApp.uploadsTo(server)
    )

    @Test
    fun `the release mapping is uploaded with the injected build id after minification`() = server.use {
        server.enqueue(MockResponse())
        val project = load()
        Example.run(project, "injectEmbraceResourcesRelease", "minifyReleaseWithR8")
        Example.finish(project)

        val request = server.takeRequest()
        assertEquals(EmbraceEndpoint.MAPPING.url, request.path)
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = request.body.readUtf8()
        // The build id is read back from the generated XML as the text between the emb_build_id
        // element's closing > and the next <.
        val buildId = Regex("emb_build_id\"[^>]*>([^<]+)<")
            .find(dir.resolve("build/generated/embrace/res/release/values/embrace_build_info.xml").readText())!!.groupValues[1]
        listOf(TestApp.APP_ID, TestApp.API_TOKEN, buildId, "filename=\"mapping.txt\"", dir.resolve("build/outputs/mapping/release/mapping.txt").readText())
            .forEach { assertTrue(body.contains(it), it) }
        assertFalse(project.tasks.names.contains("deobfuscationArtifactUploadTaskDebug"))
    }

    @Test
    fun `a missing mapping file fails the task, an error answer does not`() = server.use {
        val project = load()
        // With minification disabled, no mapping.txt is produced, which gives the missing-file
        // case.
        val minify = project.tasks.getByName("minifyReleaseWithR8").apply { enabled = false }
        val error = assertThrows<Exception> { Example.run(project, "deobfuscationArtifactUploadTaskRelease") }
        // The build error wraps the failure, so causeOf walks the cause chain to find the
        // TaskException and its message.
        assertEquals("Failed uploading mapping artifact.", TestApp.causeOf<TaskException>(error)?.message)
        // Nothing was sent, so the task fails before it makes any request.
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(500))
        // The same task object is enabled again, so the next run produces the mapping, and the 500
        // answer must not fail the build.
        minify.enabled = true
        Example.run(project, "deobfuscationArtifactUploadTaskRelease")
        Example.finish(project)
        assertEquals(EmbraceEndpoint.MAPPING.url, server.takeRequest().path)
    }
}
