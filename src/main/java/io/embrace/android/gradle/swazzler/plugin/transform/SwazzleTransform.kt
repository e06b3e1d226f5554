/*
 * Instruments compiled classes through the legacy Transform API. transform reads all directory and
 * jar inputs into memory and indexes every class by internal name. It then writes each input to
 * its output location, running .class entries through swazzle. swazzle walks superclasses and
 * interfaces through that index and asks swazzleManifest for matching directives. Only when some
 * match does it rewrite the class with SwazzleClassVisitor, whose changes reach
 * smartSwazzlingManager.addRule.
 */
package io.embrace.android.gradle.swazzler.plugin.transform

import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.instrumentation.SwazzleClassVisitor
import io.embrace.android.gradle.swazzler.instrumentation.matchingDirectives
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import java.io.File
import java.io.IOException
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Legacy Transform: copies every input class and jar to its output, instrumenting the classes that a swazzle
 * directive applies to with the same visitor as the ASM path, and tells [smartSwazzlingManager] what it changed.
 */
@Suppress("UNUSED_PARAMETER")
class SwazzleTransform(
    androidExtension: AppExtension,
    swazzlerConfiguration: Lazy<SwazzlerConfiguration>,
    private val swazzleManifest: SwazzleManifest,
    private val smartSwazzlingManager: SmartSwazzlingManager,
    private val sentryLogger: SentryLogger,
) : Transform() {

    override fun getName(): String = NAME

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> =
        mutableSetOf(QualifiedContent.DefaultContentType.CLASSES)

    /**
     * Classes of the project, its subprojects and external libraries all go through, so library
     * types appear in the index too.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES,
    )

    /**
     * Non-incremental, so every run gets all inputs, which the deleteAll below relies on.
     */
    override fun isIncremental(): Boolean = false

    override fun transform(transformInvocation: TransformInvocation) {
        try {
            val inputs = transformInvocation.inputs.flatMap { it.directoryInputs + it.jarInputs }
            // Path -> bytes of every entry, and internal class name -> reader, so hierarchies can be walked.
            val contents = inputs.associateWith { readEntries(it.file, it is JarInput) }
            // Keys are internal names such as com/example/Foo; if two inputs hold the same class,
            // associateBy keeps the last.
            val index = contents.values.flatMap { it.entries }
                .filter { it.key.endsWith(".class") }
                .map { ClassReader(it.value) }
                .associateBy { it.className }

            val outputProvider = transformInvocation.outputProvider
            outputProvider.deleteAll()
            for ((input, entries) in contents) {
                val isJar = input is JarInput
                val output = outputProvider.getContentLocation(
                    input.name, input.contentTypes, input.scopes, if (isJar) Format.JAR else Format.DIRECTORY
                )
                // Paths stay as they are; only .class entries are passed to swazzle, and others
                // are copied byte for byte.
                val swazzled = entries.mapValues { (path, bytes) -> if (path.endsWith(".class")) swazzle(bytes, index) else bytes }
                writeEntries(output, isJar, swazzled)
            }
        } catch (e: IOException) {
            sentryLogger.sendException(e)
            throw TransformException("Swazzle transform failed", e)
        }
    }

    private fun swazzle(bytes: ByteArray, index: Map<String, ClassReader>): ByteArray {
        val reader = ClassReader(bytes)
        // Names missing from the inputs (android.*, java.*) end the walk.
        val superClasses = generateSequence(reader.superName) { index[it]?.superName }.toList()
        val interfaces = LinkedHashSet<String>()
        // Breadth-first over the interfaces of the class and its superclasses. add returns false
        // for a name already seen, so a shared super-interface is expanded once and the loop ends.
        val pending = ArrayDeque(reader.interfaces.asList() + superClasses.flatMap { index[it]?.interfaces.orEmpty().asList() })
        while (pending.isNotEmpty()) {
            val name = pending.removeFirst()
            if (interfaces.add(name)) pending.addAll(index[name]?.interfaces.orEmpty())
        }
        val dottedSuperClasses = superClasses.map { it.replace('/', '.') }
        val dottedInterfaces = interfaces.map { it.replace('/', '.') }
        // With no matching directive the original bytes are returned without re-serializing.
        if (swazzleManifest.matchingDirectives(dottedSuperClasses, dottedInterfaces).isEmpty()) {
            return bytes
        }
        // Flags 0 compute neither max stack sizes nor frames, so the visitor's own values are
        // kept; passing the reader lets ASM copy unchanged parts.
        val writer = ClassWriter(reader, 0)
        reader.accept(
            SwazzleClassVisitor(writer, dottedSuperClasses, dottedInterfaces, swazzleManifest, smartSwazzlingManager::addRule),
            0
        )
        return writer.toByteArray()
    }

    private fun readEntries(file: File, isJar: Boolean): Map<String, ByteArray> = if (isJar) {
        ZipFile(file).use { zip ->
            zip.entries().asSequence().filterNot { it.isDirectory }.associate { it.name to zip.getInputStream(it).readBytes() }
        }
    } else {
        // Keys are relative paths with forward slashes, such as com/example/Foo.class, the same
        // form as jar entry names.
        file.walkTopDown().filter { it.isFile }.associate { it.relativeTo(file).invariantSeparatorsPath to it.readBytes() }
    }

    private fun writeEntries(output: File, isJar: Boolean, entries: Map<String, ByteArray>) {
        if (isJar) {
            output.parentFile.mkdirs()
            // Entries are written in map order, which associate and mapValues keep from the
            // reading order.
            JarOutputStream(output.outputStream()).use { jar ->
                entries.forEach { (path, bytes) ->
                    jar.putNextEntry(ZipEntry(path))
                    jar.write(bytes)
                    jar.closeEntry()
                }
            }
        } else {
            entries.forEach { (path, bytes) -> File(output, path).apply { parentFile.mkdirs() }.writeBytes(bytes) }
        }
    }

    companion object {
        const val NAME = "swazzle"
    }
}
