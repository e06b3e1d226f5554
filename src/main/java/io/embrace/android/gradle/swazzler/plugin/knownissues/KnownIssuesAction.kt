package io.embrace.android.gradle.swazzler.plugin.knownissues

import org.gradle.BuildResult
import org.gradle.api.Action

/**
 * Build-finished listener for Gradle versions without build services: warns about [knownIssue] when the build
 * declares its library.
 */
class KnownIssuesAction(private val knownIssue: KnownIssue) : Action<BuildResult> {

    override fun execute(result: BuildResult) {
        // The result's gradle can be null, and then no warning is given.
        result.gradle?.let { knownIssue.warnIfPresent(declaredDependencies(it.rootProject)) }
    }
}
