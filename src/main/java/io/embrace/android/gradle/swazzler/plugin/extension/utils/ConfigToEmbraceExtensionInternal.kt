/*
 * Copies the symbol store host URL from the config into the extension as a lazy mapping, so the
 * config is read only when the URL is queried.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.provider.Provider

class ConfigToEmbraceExtensionInternal(private val config: Provider<Config>) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        extension.symbolStoreHostUrl.set(config.map { it.symbolStoreHostUrl })
    }
}
