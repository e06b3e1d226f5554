/*
 * Wires the legacy Android transform path into a project: a swazzle manifest is built from the
 * resolved config, a SwazzleTransform is registered, a known-issues check is hooked to the build,
 * and per-variant swazzling rules tasks are registered unless ASM instrumentation applies. One
 * SmartSwazzlingManager, backed by rules file storage on the project, is created per call and
 * shared by the transform and the rules tasks.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.knownissues.IronSourceIssue
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.registration.SwazzlingRulesRegistration
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.provider.Provider

internal fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerConfigurationLazy: Lazy<SwazzlerConfiguration>,
    config: Provider<Config>,
) {
    // config.get() resolves the provider right away, so the manifest reflects the config as it
    // stands when this function runs.
    val swazzleManifest = SwazzleManifest.buildManifest(config.get())
    val smartSwazzlingManager = SmartSwazzlingManager(SwazzlerRulesFileStorage(project))
    registerSwazzlerTransformer(
        project,
        androidExtension,
        swazzlerConfigurationLazy,
        swazzleManifest,
        smartSwazzlingManager,
    )
    registerBuildListenerForTransform(project)

    // The debug message only appears when rules were registered; when ASM is used the call returns
    // false and nothing is logged here.
    if (registerSwazzlingRules(androidExtension, project, smartSwazzlingManager)) {
        project.logger.debug("Successfully registered swazzling rules")
    }
}

internal fun registerSwazzlingRules(
    appExtension: AppExtension,
    project: Project,
    smartSwazzlingManager: SmartSwazzlingManager,
): Boolean {
    // Under ASM no rules tasks are added for any variant.
    return if (AsmCompatibilityHelper.shouldUseASM(project)) {
        project.logger.debug("Swazzling rules not needed for any variant")
        false
    } else {
        // configureEach applies lazily to every application variant, including ones added later,
        // so true is returned before any variant has necessarily been handled.
        appExtension.applicationVariants.configureEach { variant: ApplicationVariant ->
            project.logger.debug(
                "Registering swazzling rules tasks for variant=${variant.name}",
            )
            // A new SwazzlingRulesRegistration is built per variant, but all of them share the
            // same SmartSwazzlingManager.
            SwazzlingRulesRegistration(project, smartSwazzlingManager).execute(variant)

            project.logger.debug(
                "Successfully registered swazzling rules tasks for variant=${variant.name}",
            )
        }
        true
    }
}

private fun registerSwazzlerTransformer(
    project: Project,
    androidExtension: AppExtension,
    swazzlerConfigurationLazy: Lazy<SwazzlerConfiguration>,
    swazzleManifest: SwazzleManifest,
    smartSwazzlingManager: SmartSwazzlingManager,
) {
    project.logger.info("Registering Swazzle transform.")
    // checkNotNull throws IllegalStateException if no SentryLoggerExtension is registered on the
    // project, and the logger provider is resolved here at configuration time.
    val sentryLogger = checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java))
        .sentryLogger.get()
    androidExtension.registerTransform(
        SwazzleTransform(
            androidExtension,
            swazzlerConfigurationLazy,
            swazzleManifest,
            smartSwazzlingManager,
            sentryLogger,
        ),
    )
    project.logger.info("Successfully registered Swazzle transform.")
}

/**
 * Register the build listener that triggers the known issues [io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService].
 */
private fun registerBuildListenerForTransform(project: Project) {
    // Build services are used where Gradle supports them; otherwise the IronSource check falls
    // back to a buildFinished listener.
    if (GradleCompatibilityHelper.isBuildServiceSupported()) {
        project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.IRONSOURCE)
    } else {
        try {
            project.gradle.buildFinished(KnownIssuesAction(IronSourceIssue()))
        } catch (t: Throwable) {
            project.logger.debug(
                "An exception was thrown while registering for buildFinished for known issues",
            )
        }
    }
}
