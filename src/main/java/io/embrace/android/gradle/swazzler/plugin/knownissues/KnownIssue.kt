package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.Project

/**
 * A library known to clash with swazzling, identified by its group (or a parent group), and what it risks.
 */
abstract class KnownIssue(private val library: String, private val group: String, private val issue: String) {

    private val logger = Logger.newLogger(KnownIssue::class.java)

    /**
     * Warns once when [dependencies] ("group:name") hold the library.
     */
    fun warnIfPresent(dependencies: Collection<String>) {
        // Only the group before the first ':' counts. With group "com.squareup.moshi",
        // "com.squareup.moshi:moshi" and "com.squareup.moshi.kotlin:x" match, but
        // "com.squareup.moshix:x" does not.
        val present = dependencies.any { dependency ->
            dependency.substringBefore(':').let { it == group || it.startsWith("$group.") }
        }
        // At most one warning, however many dependencies match.
        if (present) {
            logger.warn("Known issue with $library ($group): $issue")
        }
    }
}

class MoshiIssue : KnownIssue(
    "Moshi",
    "com.squareup.moshi",
    "its reflection-based adapters read classes at runtime and can break on instrumented library classes. " +
        "If JSON parsing fails, set embrace.instrumentationScope=PROJECT in gradle.properties or contact support."
)

class IronSourceIssue : KnownIssue(
    "IronSource",
    "com.ironsource",
    "its SDK checks and loads its own bytecode, which can clash with the Transform instrumentation of its classes. " +
        "If ads fail, set embrace.useAsmTransformApi=true and embrace.instrumentationScope=PROJECT or contact support."
)

/**
 * The dependencies ("group:name") declared in every configuration of every project of the build.
 */
internal fun declaredDependencies(rootProject: Project): List<String> = rootProject.allprojects.flatMap { project ->
    project.configurations.flatMap { configuration -> configuration.dependencies.map { "${it.group}:${it.name}" } }
}
