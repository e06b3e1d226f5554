package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Sets up the build data report sent when the build finishes.
 */
internal class BuildReporterFactory(
    private val buildDataSender: BuildDataSender,
    private val systemWrapper: SystemWrapper,
    private val swazzlerConfiguration: SwazzlerConfiguration,
    private val buildIdProvider: Provider<BuildIdProvider>
) {

    private val logger = Logger.newLogger(BuildReporterFactory::class.java)

    fun buildReporter(project: Project, variantConfigurations: ListProperty<VariantConfiguration>) {
        // Taken now and kept: Gradle may close the build service before the listener below runs, and the
        // report must carry the build ids the tasks got from this instance.
        val buildIds = buildIdProvider.get()
        project.gradle.buildFinished {
            // Any failure, including while collecting data, is logged and swallowed, so reporting
            // never fails the build.
            try {
                // Read inside the listener, so configurations added after buildReporter returns
                // are included.
                val configurations = variantConfigurations.get()
                // A null result from the collector means nothing is sent.
                BuildStaticDataCollector.collect(
                    project,
                    systemWrapper,
                    swazzlerConfiguration,
                    configurations,
                    buildIds.getAllBuildIds()
                )?.let(buildDataSender::send)
            } catch (e: Exception) {
                logger.warn("Failed to send build data", e)
            }
        }
    }
}
