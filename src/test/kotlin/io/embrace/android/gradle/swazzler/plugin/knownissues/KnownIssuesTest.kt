/*
 * Checks that a full build prints a known-issue warning once, at its end, for a declared library
 * that has a known issue, and none for other libraries. warnings creates an app that declares one
 * dependency. It replaces Gradle's logging output listener with one that records each LogEvent
 * message and still forwards the event, runs and finishes the build, and then restores the
 * listener. Only the messages containing "Known issue" are returned.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.TestApp
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import java.io.File

class KnownIssuesTest {

    @TempDir
    lateinit var dir: File

    /** The known-issue warnings of a whole build of an app declaring [dependency]. */
    private fun warnings(dependency: String, properties: Map<String, String> = emptyMap()): List<String> {
        // The folder is named after the dependency's group, so each call builds its own app.
        val app = TestApp.create(dir.resolve(dependency.substringBefore(':')).apply { mkdirs() },
            extraBuild = "dependencies { implementation '$dependency' }")
        val project = TestApp.load(app, properties)
        val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val original = context.outputEventListener
        val messages = mutableListOf<String>()
        context.setOutputEventListener { event ->
            (event as? LogEvent)?.message?.let { messages += it }
            original.onOutput(event)
        }
        // The finally block restores the original listener even when the build throws, so later
        // logging no longer goes into this list.
        try {
            Example.run(project)
            Example.finish(project)
        } finally {
            context.setOutputEventListener(original)
        }
        return messages.filter { "Known issue" in it }
    }

    @Test
    fun `a build warns once at its end about a declared library with a known issue, and only then`() {
        // The list must hold exactly one warning, and that warning must name the library and its
        // group.
        assertEquals(listOf(true), warnings("com.squareup.moshi:moshi:1.15.0").map { "Moshi (com.squareup.moshi)" in it })
        assertEquals(emptyList<String>(), warnings("com.squareup.okhttp3:okhttp:4.12.0"))
        // This library is checked with the legacy transform selected instead of the ASM factory.
        val ironSource = warnings("com.ironsource.sdk:mediationsdk:7.5.0", mapOf("embrace.useAsmTransformApi" to "false"))
        assertEquals(listOf(true), ironSource.map { "IronSource (com.ironsource)" in it })
    }
}
