package io.embrace.android.gradle.swazzler.plugin.knownissues

import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.build.event.BuildEventsListenerRegistry
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * Listens to the build so Gradle closes it at the end, when it warns about its known issue if the build declares
 * the library.
 */
abstract class KnownIssuesBuildService :
    BuildService<KnownIssuesBuildService.Params>,
    OperationCompletionListener,
    AutoCloseable {

    interface Params : BuildServiceParameters {
        val issueType: Property<KnownIssueType>

        /** Declared dependencies, "group:name". */
        val dependencies: ListProperty<String>
    }

    enum class KnownIssueType {
        MOSHI,
        IRONSOURCE;

        fun issue(): KnownIssue = when (this) {
            MOSHI -> MoshiIssue()
            IRONSOURCE -> IronSourceIssue()
        }
    }

    /**
     * Events need no handling. Being subscribed keeps the service until the build ends, when
     * Gradle closes it.
     */
    override fun onFinish(event: FinishEvent) {
    }

    /**
     * Runs once per service when the build ends, so each issue type warns at most once per build.
     */
    override fun close() {
        parameters.issueType.get().issue().warnIfPresent(parameters.dependencies.get())
    }
}

/**
 * Registers the known-issue service for [type] once per build and subscribes it to task completion events.
 */
fun Project.registerKnownIssueBuildService(type: KnownIssuesBuildService.KnownIssueType) {
    val service = gradle.sharedServices.registerIfAbsent(
        "${KnownIssuesBuildService::class.java.name}_$type",
        KnownIssuesBuildService::class.java
    ) { spec ->
        spec.parameters.issueType.set(type)
        // Wrapped in a provider, so the dependency list is read when the parameters are resolved
        // rather than at registration.
        spec.parameters.dependencies.set(provider { declaredDependencies(rootProject) })
    }
    (this as ProjectInternal).services.get(BuildEventsListenerRegistry::class.java).onTaskCompletion(service)
}
