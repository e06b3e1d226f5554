// Stand-in for the Android Gradle plugin 7.1 instrumentation API (com.android.build.api.instrumentation):
// only the types and members the plugin calls. The real AGP is not served on these machines.
package com.android.build.api.instrumentation

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.objectweb.asm.ClassVisitor
import java.io.Serializable

/** Which classes a class-visitor factory is applied to. */
enum class InstrumentationScope { ALL, PROJECT }

/** How stack map frames are handled for instrumented classes. */
enum class FramesComputationMode {
    COPY_FRAMES,
    COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS,
    COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES,
    COMPUTE_FRAMES_FOR_ALL_CLASSES
}

/** Parameters handed to a class-visitor factory; they key the instrumentation's up-to-date checks. */
interface InstrumentationParameters : Serializable {
    class None : InstrumentationParameters
}

/** Hierarchy data of a class; names are dotted, e.g. "android.view.View$OnClickListener". */
interface ClassData {
    val className: String
    val classAnnotations: List<String>
    val interfaces: List<String>
    val superClasses: List<String>
}

interface ClassContext {
    val currentClassData: ClassData
    fun loadClassData(className: String): ClassData?
}

/** Creates the class visitor that instruments one class at a time. */
interface AsmClassVisitorFactory<ParametersT : InstrumentationParameters> : Serializable {
    @get:Internal
    val parameters: Property<ParametersT>

    fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor

    fun isInstrumentable(classData: ClassData): Boolean
}
