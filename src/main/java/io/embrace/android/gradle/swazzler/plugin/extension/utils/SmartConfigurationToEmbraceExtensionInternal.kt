/*
 * Fills the extension's project type, Unity symbols directory and NDK flag from the variant's
 * optional configuration, and works out values itself where the configuration gives none. The
 * symbols directory and project type are computed together in one lazy provider, so both fields
 * come from the same pair. The NDK flag is a separate lazy provider. It prefers the configured
 * value and otherwise derives a default from the project type that was already set on the
 * extension.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider

class SmartConfigurationToEmbraceExtensionInternal(
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(SmartConfigurationToEmbraceExtensionInternal::class.java)

    override fun execute(extension: EmbraceExtensionInternal) {
        // Deferred until one of the two fields set below is read.
        val symbolsProjectTypePairProvider = project.provider {
            // A missing variant configuration is passed on as a null Unity config rather than
            // causing a failure.
            val unityConfig =
                if (variantConfigurationProvider.isPresent) variantConfigurationProvider.get().unityConfig
                else null

            // We always need the unitySymbolsDir and the projectType
            val symbolsDir: UnitySymbolsDir =
                UnitySymbolFilesManager.getSymbolsDir(project, variantInfo, unityConfig)
            // The project type depends on the symbols directory that was found, which is why both
            // come from this one provider.
            val projectType = ProjectTypeVerifier.getProjectType(symbolsDir, androidExtension)
            Pair(symbolsDir, projectType)
        }

        extension.projectType.set(symbolsProjectTypePairProvider.map { it.second })
        extension.unitySymbolsDir.set(symbolsProjectTypePairProvider.map { it.first })

        extension.ndkEnabled.set(
            project.provider {
                // An explicit ndkEnabled in the configuration wins, and a null value there is
                // treated the same as having no configuration.
                if (variantConfigurationProvider.isPresent &&
                    variantConfigurationProvider.get().ndkEnabled != null) {
                    // Customer has provided ndkEnabled property in their config file
                    val customerNdkEnabled = variantConfigurationProvider.get().ndkEnabled
                    logger.debug("Ndk enabled has been set by the customer. NdkEnabled=${customerNdkEnabled}")
                    customerNdkEnabled
                } else {
                    logger.debug("Ndk enabled has not been set by the customer. We will automatically decide if ndk is enabled.")
                    // We will make a smart decision whether ndk is enabled or not
                    val smartNdkEnabled =
                        SmartDefaultsProvider.getNdkEnabledSmartDefault(extension.projectType.get())
                    logger.debug("Automatic ndkEnabled=${smartNdkEnabled}")
                    smartNdkEnabled
                }
            }
        )
    }
}
