/*
 * Keeps one build id per variant name in a concurrent map for the whole build.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Build ids are random UUIDs in upper case without dashes.
 */
internal class DefaultBuildIdProvider : BuildIdProvider {

    private val buildIds = ConcurrentHashMap<String, String>()

    override fun getBuildIdFor(variantName: String?): String? = variantName?.let {
        // computeIfAbsent makes the id once even under concurrent calls; a UUID gives 32 hex
        // characters.
        buildIds.computeIfAbsent(it) { UUID.randomUUID().toString().replace("-", "").uppercase() }
    }

    override fun getAllBuildIds(): Map<String, String> = buildIds.toMap()
}
