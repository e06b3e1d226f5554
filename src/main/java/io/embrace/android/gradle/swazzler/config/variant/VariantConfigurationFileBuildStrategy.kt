/*
 * Finds a variant's embrace-config.json, reads its fields with Gson and hands the result to
 * VariantConfigurationValidator. A missing file gives null without a log. An unreadable, malformed
 * or invalid file is logged as a warning and also gives null.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory
import java.io.File

/**
 * Builds a [VariantConfiguration] from the variant's embrace-config.json. The variant's own source-set folders
 * (variant, build type, flavor) come before src/main; the first file found is used.
 */
object VariantConfigurationFileBuildStrategy {

    const val CONFIG_FILE_NAME = "embrace-config.json"

    private val logger = Logger.newLogger(VariantConfigurationFileBuildStrategy::class.java)

    /**
     * @return the configuration, or null when there is no file or it cannot be read or validated
     */
    fun build(variantData: AndroidCompactedVariantData, projectDirectory: Directory): VariantConfiguration? {
        // Null or blank names such as a missing flavor are dropped; variant freeDebug (build type
        // debug, flavor free) is searched in src/freeDebug, src/debug, src/free, then src/main.
        val file = listOf(variantData.name, variantData.buildTypeName, variantData.flavorName, "main")
            .filterNot { it.isNullOrBlank() }
            .map { File(projectDirectory.asFile, "src/$it/$CONFIG_FILE_NAME") }
            .firstOrNull { it.isFile } ?: return null
        logger.debug("Reading configuration of variant=${variantData.name} from ${file.path}")

        return try {
            val json = JsonParser.parseString(file.readText()).asJsonObject
            // A missing api_token becomes empty, which the validator rejects by length; sdk_config
            // keeps its raw JSON text.
            VariantConfigurationValidator.validate(
                VariantConfiguration(
                    appId = json.string("app_id"),
                    apiToken = json.string("api_token").orEmpty(),
                    versionCode = null,
                    versionName = null,
                    packageName = null,
                    variantName = variantData.name,
                    variantVersion = variantData.versionName,
                    sdkConfig = json.get("sdk_config")?.takeUnless { it.isJsonNull }?.toString(),
                    unityConfig = json.getAsJsonObject("unity")?.let { UnityConfig(it.string("symbols_dir")) },
                    ndkEnabled = json.get("ndk_enabled")?.takeUnless { it.isJsonNull }?.asBoolean
                ),
                VariantConfigurationValidator.VariantConfigurationSourceType.CONFIG_FILE
            )
        } catch (ex: Exception) {
            // This also catches the validator's IllegalArgumentException, so a bad app id produces
            // a warning rather than a build failure.
            logger.warn("Ignoring ${file.path}: ${ex.message}")
            null
        }
    }

    /**
     * An absent key and a JSON null both give null; a number is returned as its text.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
}
