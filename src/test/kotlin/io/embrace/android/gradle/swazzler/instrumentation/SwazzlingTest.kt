/*
 * Checks that the plugin's bytecode instrumentation rewrites listener methods of a sample app so
 * that they call static tracer hooks, both through the ASM factory and through the legacy
 * transform. Each build test creates the app with four Java sources, loads it and runs a task.
 * staticCalls then reads a resulting class file with ASM and collects its INVOKESTATIC targets,
 * and assertSwazzled compares these with the expected hook signatures. The last test calls
 * SwazzleManifest directly and needs no build.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.TestApp
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifestException
import io.embrace.android.gradle.swazzler.config.Config
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import java.io.File

class SwazzlingTest {

    @TempDir
    lateinit var dir: File

    /**
     * SubClick gets its listener only through Click, and Web only through a WebViewClient
     * superclass, so both must be matched through their supertypes. Plain has an onClick but no
     * listener type, so it must be left untouched. Each entry becomes
     * src/main/java/app/<name>.java in package app.
     */
    private val sources = mapOf(
        "Click" to "implements android.view.View.OnClickListener { public void onClick(android.view.View v) {} }",
        "SubClick" to "extends Click { public void onClick(android.view.View v) { super.onClick(v); } }",
        "Web" to "extends android.webkit.WebViewClient { " +
            "public void onPageStarted(android.webkit.WebView w, String u, android.graphics.Bitmap b) {} }",
        "Plain" to "{ public void onClick(android.view.View v) {} }",
    ).map { (name, body) -> "src/main/java/app/$name.java" to "package app; public class $name $body" }.toMap()

    /**
     * Expected hook in the owner.name+descriptor form that staticCalls builds. The \$ is Kotlin's
     * escape, so the string holds the nested binary name View$OnClickListener.
     */
    private val onClick = "io/embrace/android/embracesdk/swazzle/OnClickTracer.onClick_preSwazzled" +
        "(Landroid/view/View\$OnClickListener;Landroid/view/View;)V"
    private val onPageStarted = "io/embrace/android/embracesdk/swazzle/WebViewClientTracer.onPageStarted_preSwazzled" +
        "(Landroid/webkit/WebViewClient;Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V"

    /** The static calls in [method] of the class in [file], as owner.name+descriptor. */
    private fun staticCalls(file: File, method: String): List<String> {
        val calls = mutableListOf<String>()
        ClassReader(file.readBytes()).accept(object : ClassVisitor(Opcodes.ASM9) {
            // Returning null for every other method skips its body, so only calls inside methods
            // named [method] are recorded, and overloads with that name all count.
            override fun visitMethod(access: Int, name: String, desc: String, sig: String?, exceptions: Array<out String>?) =
                if (name != method) null else object : MethodVisitor(Opcodes.ASM9) {
                    override fun visitMethodInsn(op: Int, owner: String, name: String, desc: String, isInterface: Boolean) {
                        // Only static calls are kept, so SubClick's super.onClick call (an
                        // INVOKESPECIAL) is not listed and the result holds just the injected
                        // hook.
                        if (op == Opcodes.INVOKESTATIC) calls += "$owner.$name$desc"
                    }
                }
        }, 0)
        return calls
    }

    /**
     * Each hook must be the only static call in its method. Plain is compared byte for byte with
     * javac's debug output, so any rewrite of a class that does not match fails the test.
     */
    private fun assertSwazzled(classes: File) {
        assertEquals(listOf(onClick), staticCalls(classes.resolve("app/Click.class"), "onClick"))
        assertEquals(listOf(onClick), staticCalls(classes.resolve("app/SubClick.class"), "onClick"))
        assertEquals(listOf(onPageStarted), staticCalls(classes.resolve("app/Web.class"), "onPageStarted"))
        val javac = dir.resolve("build/intermediates/javac/debug/classes/app/Plain.class")
        assertArrayEquals(javac.readBytes(), classes.resolve("app/Plain.class").readBytes())
    }

    @Test
    fun `the ASM factory instruments the matching classes and leaves the others as they are`() {
        Example.run(TestApp.load(TestApp.create(dir, files = sources)), "transformDebugClassesWithAsm")
        assertSwazzled(dir.resolve("build/intermediates/asm_instrumented/debug"))
    }

    @Test
    fun `the legacy transform instruments the same way and its rules task then saves what changed`() {
        // Setting embrace.useAsmTransformApi to false selects the legacy transform. The test then
        // runs packageDebug rather than the ASM task.
        val project = TestApp.load(TestApp.create(dir, files = sources), mapOf("embrace.useAsmTransformApi" to "false"))
        Example.run(project, "packageDebug")

        assertSwazzled(dir.resolve("build/intermediates/transforms/swazzle/debug/classes"))
        val click = listOf("android.view.View\$OnClickListener")
        // Gson reads the rules file as a plain Map whose values are lists of matched type names.
        // Plain has no entry, because nothing in it changed.
        assertEquals(
            mapOf("app.Click" to click, "app.SubClick" to click, "app.Web" to listOf("android.webkit.WebViewClient")),
            Gson().fromJson(dir.resolve("build/embrace/swazzling-rules.json").readText(), Map::class.java)
        )
        // getByName throws if the task is absent, so this line only checks that a release rules
        // task is registered too.
        project.tasks.getByName("generateEmbraceSwazzlingRulesForRelease")
    }

    @Test
    fun `a directive naming both or neither of class and interface fails the manifest`() {
        val manifest = SwazzleManifest(Config())
        val rest = mapOf("tracer" to "a.Tracer", "methods" to listOf(mapOf("name" to "run", "descriptor" to "()V")))
        // First both a class and an interface, then neither. Each map is joined with the shared
        // tracer and method list, and register must throw for both.
        for (types in listOf(mapOf("class" to "a.B", "interface" to "a.C"), emptyMap())) {
            assertThrows<SwazzleManifestException> { manifest.register(types + rest) }
        }
    }
}
