package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.config.Config
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.objectweb.asm.ClassVisitor

/**
 * The parameters of [SwazzleClassVisitorFactory]; as inputs they key the instrumented output.
 */
interface SwazzleParameters : InstrumentationParameters {
    @get:Input
    val config: Property<Config>

    /**
     * Optional because the SDK folder can be absent, leaving sdkPath null.
     */
    @get:Input
    @get:Optional
    val sdkPath: Property<String>
}

/**
 * Returns the block that fills the factory's parameters for [variant].
 */
fun classTransformer(project: Project, variant: Variant, sdkPath: String?): (SwazzleParameters) -> Unit {
    project.logger.debug("Creating ASM class transformer for variant=${variant.name}, sdkPath=$sdkPath")
    return { parameters ->
        parameters.config.set(Config())
        // A null path leaves the optional property without a value.
        parameters.sdkPath.set(sdkPath)
    }
}

/**
 * The class-visitor factory that the Android plugin runs on each class of a variant. Only classes that a
 * directive applies to are instrumented; the others pass through unchanged.
 */
abstract class SwazzleClassVisitorFactory : AsmClassVisitorFactory<SwazzleParameters> {

    /**
     * The delegate is not serialized with the factory. The manifest is rebuilt from the parameters
     * on first use.
     */
    @delegate:Transient
    private val manifest: SwazzleManifest by lazy { SwazzleManifest.buildManifest(parameters.get().config.get()) }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val data = classContext.currentClassData
        return SwazzleClassVisitor(nextClassVisitor, data.superClasses, data.interfaces, manifest) { className, directive ->
            logger.debug("Swazzled class=$className with directive=$directive")
        }
    }

    /**
     * Classes with no matching directive return false here, so this factory never visits them.
     */
    override fun isInstrumentable(classData: ClassData): Boolean =
        manifest.matchingDirectives(classData.superClasses, classData.interfaces).isNotEmpty()

    private companion object {
        val logger = Logger.newLogger(SwazzleClassVisitorFactory::class.java)
    }
}
