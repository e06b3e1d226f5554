package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.Project
import org.gradle.api.provider.Property

/**
 * The embrace {} block, read when a variant has no embrace-config.json.
 */
@Deprecated("Use an embrace-config.json file instead.")
open class EmbraceExtension(project: Project) {
    /**
     * Unset until the build script assigns them in the block.
     */
    val appId: Property<String> = project.objects.property(String::class.java)
    val apiToken: Property<String> = project.objects.property(String::class.java)

    /** Deprecated network settings; their presence only triggers a deprecation warning. */
    var network: NetworkConfig? = null

    /** Deprecated session settings; their presence only triggers a deprecation warning. */
    var session: SessionConfig? = null

    /**
     * All fields are nullable with null defaults, so even an empty block makes the config non-null
     * and triggers the warning.
     */
    class NetworkConfig(var defaultCaptureLimit: Int? = null, var domains: List<String>? = null)

    class SessionConfig(var maxSessionSeconds: Int? = null)
}
