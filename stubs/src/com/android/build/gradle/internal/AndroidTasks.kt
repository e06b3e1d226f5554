// Stand-in for the Android Gradle plugin 7.1: the variants, their tasks and the class transforms, as far as
// the plugin needs them. The real AGP is not served on these machines.
package com.android.build.gradle.internal

import android.view.View
import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantSelector
import com.android.build.gradle.AppExtension
import com.android.build.gradle.tasks.ExternalNativeBuildTask
import com.android.build.gradle.tasks.MergeResources
import java.io.File
import java.lang.reflect.ParameterizedType
import javax.tools.ToolProvider
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/** The `androidComponents` extension: keeps the onVariants callbacks (this stand-in has one selector, all). */
open class AndroidComponentsImpl : AndroidComponentsExtension, VariantSelector {
    internal val callbacks = mutableListOf<Action<Variant>>()
    override fun selector(): VariantSelector = this
    override fun all(): VariantSelector = this
    /**
     * The selector is ignored in this stub: every callback runs for every variant, while AGP runs
     * a callback only for the variants its selector matches.
     */
    override fun onVariants(selector: VariantSelector, callback: Action<Variant>) {
        callbacks += callback
    }
}

/** After evaluation: one variant per build type, the onVariants callbacks, the variant's tasks, then applicationVariants. */
internal fun createVariants(project: Project, android: AppExtension, components: AndroidComponentsImpl) {
    val variants = android.buildTypes.map { AppVariantImpl(it, android.defaultConfig, project.files()) }
    variants.forEach { variant -> components.callbacks.forEach { it.execute(variant) } }
    variants.forEach {
        registerTasks(project, android, it)
        android.applicationVariants.add(it)
    }
}

private fun String.cap() = replaceFirstChar { it.uppercase() }

private fun registerTasks(project: Project, android: AppExtension, variant: AppVariantImpl) {
    val tasks = project.tasks
    val name = variant.name
    val build = project.buildDir
    val javac = File(build, "intermediates/javac/$name/classes")
    val compile = tasks.register("compile${name.cap()}JavaWithJavac") { it.doLast { compileJava(project, javac) } }
    val transformName = android.transforms.firstOrNull()?.let { "transformClassesWith${it.name.cap()}For${name.cap()}" }
        ?: "transform${name.cap()}ClassesWithAsm"
    var classes = listOf(javac)
    val transform = tasks.register(transformName) { task ->
        task.dependsOn(compile)
        task.doLast { classes = transformClasses(project, android, variant, javac) }
    }
    val res = File(build, "intermediates/res/merged/$name")
    variant.mergeResources = tasks.register("merge${name.cap()}Resources", MergeResources::class.java) { task ->
        task.dependsOn(variant.generatedRes)
        // Only the generated resource folders are copied in this stub, while AGP also merges
        // src/main/res and library resources.
        task.doLast { project.sync { it.from(variant.generatedRes).into(res) } }
    }
    tasks.register("package${name.cap()}") { task ->
        task.dependsOn(variant.mergeResources, transform)
        task.doLast {
            // This stub writes a text list of class and resource paths instead of an APK, and
            // leaves native libraries out of it.
            val packaged = classes.flatMap { dir -> files(dir).map { "classes/$it" } } + files(res).map { "res/$it" }
            write(File(build, "outputs/apk/$name/package.txt"), packaged.joinToString("") { "$it\n" })
        }
    }
    if (variant.buildType.isMinifyEnabled) {
        tasks.register("minify${name.cap()}WithR8") { task ->
            task.dependsOn(compile)
            task.doLast {
                // Nothing is obfuscated: every class keeps its name.
                val mapping = files(javac).filter { it.endsWith(".class") }
                    .map { it.removeSuffix(".class").replace('/', '.') }.joinToString("") { "$it -> $it:\n" }
                write(File(build, "outputs/mapping/$name/mapping.txt"), mapping)
            }
        }
    }
    val native = android.externalNativeBuild
    val script = native.ndkBuild.path ?: native.cmake.path ?: return
    val obj = if (native.ndkBuild.path != null) "ndkBuild/$name/obj/local" else "cmake/$name/obj"
    variant.nativeBuilds += tasks.register("externalNativeBuild${name.cap()}", ExternalNativeBuildTask::class.java) { task ->
        task.objFolder = File(build, "intermediates/$obj")
        // No toolchain here: the prebuilt <script dir>/prebuilt/<abi>/*.so stand for the build's output.
        task.doLast { project.sync { it.from(File(script.parentFile, "prebuilt")).include("*/*.so").into(task.objFolder) } }
    }
}

/** Relative paths ('/'-separated) of the files under [dir], sorted. */
private fun files(dir: File) = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).invariantSeparatorsPath }.sorted().toList()

private fun write(file: File, text: String) {
    file.parentFile.mkdirs()
    file.writeText(text)
}

private fun compileJava(project: Project, out: File) {
    out.deleteRecursively()
    out.mkdirs()
    // This stub compiles only .java files under src/main/java against the android.* stubs, while
    // AGP also puts the declared dependencies on the classpath.
    val sources = project.file("src/main/java").walk().filter { it.isFile && it.extension == "java" }.map { it.path }.toList()
    if (sources.isEmpty()) return
    // The android.* stand-ins; java.class.path may be only a test runner's booter jar.
    val androidJar = File(View::class.java.protectionDomain.codeSource.location.toURI()).path
    val rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.path, "-cp", androidJar, *sources.toTypedArray())
    if (rc != 0) throw GradleException("Compilation failed; see the compiler error output for details.")
}

/** Runs the classes through every registered Transform, then the ASM factories; returns the folders of the result. */
private fun transformClasses(project: Project, android: AppExtension, variant: AppVariantImpl, javac: File): List<File> {
    var dirs = listOf(javac)
    for (transform in android.transforms) {
        val root = File(project.buildDir, "intermediates/transforms/${transform.name}/${variant.name}")
        val outputs = mutableListOf<File>()
        val input = object : TransformInput {
            // This stub passes no jar inputs, while AGP hands a transform the dependency jars as
            // JarInputs.
            override fun getJarInputs(): Collection<JarInput> = emptyList()
            override fun getDirectoryInputs(): Collection<DirectoryInput> = dirs.map { dir ->
                object : DirectoryInput {
                    override fun getName() = dir.name
                    override fun getFile() = dir
                    override fun getContentTypes() = mutableSetOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
                    override fun getScopes() = mutableSetOf(QualifiedContent.Scope.PROJECT)
                }
            }
        }
        val outputProvider = object : TransformOutputProvider {
            override fun deleteAll() {
                root.deleteRecursively()
            }

            override fun getContentLocation(
                name: String, types: MutableSet<QualifiedContent.ContentType>,
                scopes: MutableSet<in QualifiedContent.Scope>, format: Format
            ) = if (format == Format.JAR) File(root, "$name.jar") else File(root, name).also { outputs += it }
        }
        transform.transform(object : TransformInvocation {
            override fun getInputs() = listOf(input)
            override fun getOutputProvider() = outputProvider
            // Every run is non-incremental in this stub, while AGP can run an incremental
            // transform incrementally.
            override fun isIncremental() = false
        })
        dirs = outputs.distinct()
    }
    return if (variant.asmFactories.isEmpty()) dirs else listOf(instrument(project, variant, dirs))
}

@Suppress("UNCHECKED_CAST")
private fun instrument(project: Project, variant: AppVariantImpl, dirs: List<File>): File {
    val factories = variant.asmFactories.map { (type, config) ->
        val factory = project.objects.newInstance(type) as AsmClassVisitorFactory<InstrumentationParameters>
        val parameters = project.objects.newInstance(parametersType(type))
        config.invoke(parameters)
        factory.parameters.set(parameters as InstrumentationParameters)
        factory
    }
    val hierarchy = Hierarchy(dirs)
    val out = File(project.buildDir, "intermediates/asm_instrumented/${variant.name}")
    out.deleteRecursively()
    for (dir in dirs) for (path in files(dir)) {
        val target = File(out, path)
        target.parentFile.mkdirs()
        val reader = if (path.endsWith(".class")) ClassReader(File(dir, path).readBytes()) else null
        val data: ClassData? = reader?.let { hierarchy.data(it.className.replace('/', '.'))!! }
        val instrumenting = if (data == null) emptyList() else factories.filter { it.isInstrumentable(data) }
        // Classes that no factory instruments are copied unchanged, as AGP does.
        if (reader == null || data == null || instrumenting.isEmpty()) {
            File(dir, path).copyTo(target)
            continue
        }
        val context = object : ClassContext {
            override val currentClassData: ClassData = data
            override fun loadClassData(className: String) = hierarchy.data(className)
        }
        // The COMPUTE_FRAMES_* modes only give COMPUTE_MAXS here, so no stack map frames are
        // recomputed, while AGP computes frames for them.
        val writer = ClassWriter(if (variant.framesMode == FramesComputationMode.COPY_FRAMES) 0 else ClassWriter.COMPUTE_MAXS)
        val visitor = instrumenting.foldRight(writer as ClassVisitor) { factory, next -> factory.createClassVisitor(context, next) }
        reader.accept(visitor, ClassReader.EXPAND_FRAMES)
        target.writeBytes(writer.toByteArray())
    }
    return out
}

/** The parameters type a factory class names as its AsmClassVisitorFactory type argument. */
private fun parametersType(type: Class<*>): Class<*> {
    var c: Class<*>? = type
    while (c != null) {
        c.genericInterfaces.filterIsInstance<ParameterizedType>().firstOrNull { it.rawType == AsmClassVisitorFactory::class.java }
            ?.let { return it.actualTypeArguments[0] as Class<*> }
        c = c.superclass
    }
    throw GradleException("${type.name} does not implement AsmClassVisitorFactory")
}

private data class Data(
    override val className: String,
    override val classAnnotations: List<String>,
    override val interfaces: List<String>,
    override val superClasses: List<String>
) : ClassData

/** Class hierarchy data, read from the app's classes first, then from this plugin's class loader. */
private class Hierarchy(private val dirs: List<File>) {
    private val known = HashMap<String, ClassData?>()

    fun data(name: String): ClassData? = known[name] ?: read(name).also { known[name] = it }

    private fun read(name: String): ClassData? {
        val path = name.replace('.', '/') + ".class"
        val bytes = dirs.map { File(it, path) }.firstOrNull { it.isFile }?.readBytes()
            ?: Hierarchy::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() } ?: return null
        val reader = ClassReader(bytes)
        val annotations = mutableListOf<String>()
        reader.accept(object : ClassVisitor(Opcodes.ASM9) {
            override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
                annotations += Type.getType(descriptor).className
                return null
            }
        }, ClassReader.SKIP_CODE)
        val superName = reader.superName?.replace('/', '.')
        val superData = superName?.let { data(it) }
        val interfaces = LinkedHashSet<String>()
        reader.interfaces.map { it.replace('/', '.') }.forEach { interfaces += it; data(it)?.let { d -> interfaces += d.interfaces } }
        superData?.let { interfaces += it.interfaces }
        val superClasses = superName?.let { listOf(it) + superData?.superClasses.orEmpty() }.orEmpty()
        return Data(name, annotations, interfaces.toList(), superClasses)
    }
}
