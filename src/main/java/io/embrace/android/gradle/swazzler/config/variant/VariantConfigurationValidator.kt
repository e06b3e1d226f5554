package io.embrace.android.gradle.swazzler.config.variant

import io.embrace.android.gradle.swazzler.config.VariantConfiguration

/**
 * Rejects a variant configuration whose app id or API token cannot be valid.
 */
object VariantConfigurationValidator {

    private const val APP_ID_LENGTH = 5
    private const val API_TOKEN_LENGTH = 32

    enum class VariantConfigurationSourceType(val description: String) {
        CONFIG_FILE("embrace-config.json"),
        EXTENSION("embrace extension")
    }

    /**
     * Returns [configuration] when it is valid; throws IllegalArgumentException naming the field and its source
     * otherwise.
     */
    fun validate(
        configuration: VariantConfiguration,
        sourceType: VariantConfigurationSourceType
    ): VariantConfiguration? {
        val source = "${sourceType.description} of variant=${configuration.variantName}"
        // A null appId also fails, since its length is then null rather than 5.
        require(configuration.appId?.length == APP_ID_LENGTH) {
            "appId must have $APP_ID_LENGTH characters; found '${configuration.appId}' in the $source."
        }
        // Unlike appId, the token's value is left out of the message.
        require(configuration.apiToken.length == API_TOKEN_LENGTH) {
            "apiToken must have $API_TOKEN_LENGTH characters in the $source."
        }
        return configuration
    }
}
