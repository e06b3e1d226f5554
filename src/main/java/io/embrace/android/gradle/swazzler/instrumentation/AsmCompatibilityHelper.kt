package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Thrown when the Android plugin's `transformClassesWith` cannot be called by reflection.
 */
class TransformClassesWithReflectionException(cause: Throwable) :
    Exception("Unable to call transformClassesWith by reflection", cause)

/**
 * Calls into the Android plugin's instrumentation API.
 */
object AsmCompatibilityHelper {

    fun shouldUseASM(project: Project): Boolean = project.getUseAsmTransformApi()

    fun registerAsmFactory(project: Project, action: Action<Variant>) {
        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        // The action runs for every variant, with no selector filter.
        androidComponents.onVariants(androidComponents.selector().all(), action)
    }

    fun setAsmFramesComputationMode(variant: Variant, mode: FramesComputationMode) {
        variant.setAsmFramesComputationMode(mode)
    }

    /**
     * Registers [SwazzleClassVisitorFactory] for [variant]. The call goes through reflection because the method's
     * signature changed across Android plugin versions; [factoryBlock] runs when the parameters are configured.
     */
    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        factoryBlock: () -> (SwazzleParameters) -> Unit,
    ) {
        // factoryBlock is called only when Gradle configures the parameters, and again on each
        // configuration.
        val configure: (SwazzleParameters) -> Unit = { factoryBlock()(it) }
        try {
            // Looked up by the (Class, InstrumentationScope, Function1) signature; the Kotlin
            // lambda passes as a Function1.
            Variant::class.java
                .getMethod("transformClassesWith", Class::class.java, InstrumentationScope::class.java, Function1::class.java)
                .invoke(variant, SwazzleClassVisitorFactory::class.java, scope, configure)
        } catch (e: ReflectiveOperationException) {
            throw TransformClassesWithReflectionException(e)
        }
        // Logged only after the registration succeeded.
        project.logger.debug("Registered ${SwazzleClassVisitorFactory::class.java.simpleName} for variant=${variant.name}, scope=$scope")
    }
}
