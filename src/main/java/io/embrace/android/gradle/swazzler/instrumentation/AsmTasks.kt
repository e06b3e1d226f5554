/*
 * Registers an ASM bytecode transformer for each Android variant through AsmCompatibilityHelper.
 * The scope comes from the project's instrumentation-scope property and falls back to ALL when
 * that property is unset. For each variant, frames are computed only for instrumented methods, the
 * class transformer is attached, and then a Moshi known-issue check is hooked in. That check uses
 * a build service where Gradle supports one and a buildFinished listener otherwise. A Sentry
 * logger, read once, records a breadcrumb per variant and receives reflection failures from the
 * transform step.
 */
@file:JvmName("AsmTasks")

package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.getInstrumentationScope
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.MoshiIssue
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Registers the ASM class transformation for each variant of the project.
 */
fun registerAsmTasks(
    project: Project,
    config: Lazy<SwazzlerConfiguration>,
) {
    // checkNotNull throws IllegalStateException unless SentryLoggerExtension was already added to
    // the project, so that extension must be registered before this function runs.
    val sentryLogger = checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java))
        .sentryLogger.get()

    // A missing or blank property yields null and so ALL, while an unrecognised value makes
    // getInstrumentationScope throw here, failing registration.
    val scope = project.getInstrumentationScope() ?: InstrumentationScope.ALL
    project.logger.debug("ASM scope=${scope.name}")

    AsmCompatibilityHelper.registerAsmFactory(
        project = project,
        action = object : Action<Variant> {
            override fun execute(variant: Variant) {
                sentryLogger.addBreadcrumb("Started registering ASM factory")

                project.logger.info("Registered ASM task for ${variant.name} with scope=${scope.name}")

                AsmCompatibilityHelper.setAsmFramesComputationMode(
                    variant,
                    FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS,
                )
                project.logger.debug(
                    "Asm frames computation mode successfully set to=${FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS}",
                )

                try {
                    AsmCompatibilityHelper.transformClassesWith(
                        variant,
                        scope,
                        project
                    ) {
                        // SdkExtractor is evaluated inside the lambda, so the SDK path is looked
                        // up each time the transformer factory runs rather than once here.
                        classTransformer(
                            project = project,
                            variant = variant,
                            sdkPath = SdkExtractor(project).sdkPath()
                        )
                    }
                    project.logger.debug("Asm transformClassesWith successfully called.")
                    // The known-issue hook is reached only if transformClassesWith did not throw,
                    // and any failure inside it is logged at debug level without reaching Sentry.
                    try {
                        if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                            project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.MOSHI)
                        } else {
                            project.gradle.buildFinished(KnownIssuesAction(knownIssue = MoshiIssue()))
                        }
                    } catch (t: Throwable) {
                        project.logger.debug(
                            "An exception was thrown while registering for buildFinished for known issues",
                            t
                        )
                    }
                } catch (e: TransformClassesWithReflectionException) {
                    // Only the reflection exception is caught and reported, so any other exception
                    // from the transform step propagates out of the variant action.
                    project.logger.warn(
                        "There was a reflection issue while performing ASM bytecode transformation.\n" +
                                "This shouldn't affect build output.",
                        e
                    )
                    sentryLogger.sendException(e)
                }
            }
        }
    )
}
