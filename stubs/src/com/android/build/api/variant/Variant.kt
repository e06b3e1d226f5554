// Stand-in for the Android Gradle plugin 7.1 variant API (com.android.build.api.variant): only the
// members the plugin calls. The real AGP is not served on these machines.
package com.android.build.api.variant

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope
import org.gradle.api.Action

interface Variant {
    val name: String

    fun <ParamT : InstrumentationParameters> transformClassesWith(
        classVisitorFactoryImplClass: Class<out AsmClassVisitorFactory<ParamT>>,
        scope: InstrumentationScope,
        instrumentationParamsConfig: (ParamT) -> Unit
    )

    fun setAsmFramesComputationMode(mode: FramesComputationMode)
}

interface VariantSelector {
    fun all(): VariantSelector
}

/** The `androidComponents` extension. */
interface AndroidComponentsExtension {
    fun selector(): VariantSelector

    fun onVariants(selector: VariantSelector = selector().all(), callback: Action<Variant>)
}
