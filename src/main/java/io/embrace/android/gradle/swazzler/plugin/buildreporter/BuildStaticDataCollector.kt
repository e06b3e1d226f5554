package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.getJvmArgs
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import wellenia.BuildConfig
import java.util.UUID

internal object BuildStaticDataCollector {
    /**
     * Collect the Project-level data about the current build.
     *
     * For data about the project's variants alone, see [collectVariantData].
     */
    fun collect(
        project: Project,
        systemWrapper: SystemWrapper,
        swazzlerConfiguration: SwazzlerConfiguration,
        variantConfigurations: List<VariantConfiguration> = listOf(),
        buildIdsForVariants: Map<String, String> = mapOf(),
        force: Boolean = false
    ): BuildStaticData? {
        // Passing force collects data even when collection is disabled for the project; otherwise
        // the disabled setting yields null.
        if (!force && project.isCollectBuildDataDisabled()) return null

        return buildStaticData(
            project,
            systemWrapper,
            swazzlerConfiguration,
            variantConfigurations,
            buildIdsForVariants
        )
    }

    /**
     * Collect the data about the current build's variants.
     */
    fun collectVariantData(
        configuredVariantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): List<VariantStaticData> = buildVariantStaticMetadata(
        configuredVariantConfigurations,
        buildIdsForVariants,
    )

    private fun buildStaticData(
        project: Project,
        systemWrapper: SystemWrapper,
        swazzlerConfiguration: SwazzlerConfiguration,
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): BuildStaticData = BuildStaticData(
        getMetadataRequestId(),
        buildVariantStaticMetadata(
            variantConfigurations,
            buildIdsForVariants,
        ),
        BuildConfig.VERSION,
        getGradleVersion(project),
        getAgpVersion(),
        project.isBuildCacheEnabled(),
        project.isAgpBuildCacheEnabled(),
        project.isConfigurationCacheEnabled(),
        getUserGradleCommand(project),
        project.isParallelExecutionEnabled(),
        project.getJvmArgs(),
        getOperatingSystem(systemWrapper),
        getJreVersion(systemWrapper),
        getJdkVersion(systemWrapper),
        getBuildEnvironment(systemWrapper),
        swazzlerConfiguration.shouldUseNewDependencyInstaller(),
        project.getUseAsmTransformApi()
    )

    /**
     * Output keeps the order of variantConfigurations. A variant with no entry in
     * buildIdsForVariants gets a null build ID rather than being dropped.
     */
    private fun buildVariantStaticMetadata(
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): List<VariantStaticData> = variantConfigurations.map { config ->
        VariantStaticData(
            config.variantName,
            config.appId,
            buildIdsForVariants[config.variantName],
            config.variantVersion,
        )
    }

    /**
     * Generate a unique ID for Swazzler's build/configuration data
     */
    private fun getMetadataRequestId(): String = UUID.randomUUID().toString()

    /**
     * Return the version of Gradle used by the project
     */
    private fun getGradleVersion(project: Project) = project.gradle.gradleVersion

    /**
     * Return the version of AGP used by the project
     */
    private fun getAgpVersion(): String = AgpVersion.CURRENT.version.toString()

    /**
     * Return the command the user specified, minus the Gradle executable
     *
     * E.g. for `./gradlew assembleDebug`, this would return
     * "assembleDebug" because "./gradlew" is the Gradle executable.
     */
    private fun getUserGradleCommand(project: Project): String {
        // Task names are joined with single spaces, so ["clean", "assembleDebug"] gives "clean
        // assembleDebug". With no tasks named this returns an empty string.
        return project.gradle.startParameter.taskNames.joinToString(" ")
    }

    private fun getOperatingSystem(systemWrapper: SystemWrapper): String {
        // Produces something like "Mac OS X 10.16 x86_64" or "Windows 10.0 x86"
        val name = systemWrapper.getProperty("os.name") ?: ""
        // Each missing property becomes an empty string, so the separating spaces stay. With only
        // os.name set to "Linux", the result is "Linux  " with two trailing spaces.
        val version = systemWrapper.getProperty("os.version") ?: ""
        val arch = systemWrapper.getProperty("os.arch") ?: ""

        return "$name $version $arch"
    }

    private fun getJreVersion(systemWrapper: SystemWrapper): String {
        // An empty string, not null, is returned when the property is unset.
        return systemWrapper.getProperty("java.runtime.version") ?: ""
    }

    private fun getJdkVersion(systemWrapper: SystemWrapper): String {
        return systemWrapper.getProperty("java.version") ?: ""
    }

    /**
     * Idea is checked first because an Idea session can also look like a Console. A build that
     * matches none of the three checks is reported as "Unknown".
     */
    private fun getBuildEnvironment(systemWrapper: SystemWrapper): String = when {
        // Order matters; We can be a Console and be in Idea,
        // but when in Idea, we don't need to report "Console"
        systemWrapper.isEnvironmentIdea() -> systemWrapper.getIdeaPlatform()
        systemWrapper.isEnvironmentConsole() -> "Console"
        systemWrapper.isEnvironmentUnity() -> "Unity"
        else -> "Unknown"
    }

    /**
     * A property that is present but blank does not count as Idea.
     */
    private fun SystemWrapper.isEnvironmentIdea() = !getProperty("idea.active").isNullOrBlank()

    /**
     * Falls back to "Idea" when the selector property is absent.
     */
    private fun SystemWrapper.getIdeaPlatform() = getProperty("idea.paths.selector") ?: "Idea"

    /**
     * Set but blank is treated the same as unset.
     */
    private fun SystemWrapper.isEnvironmentConsole() = !getenv("LOGIN_SHELL").isNullOrBlank()

    private fun SystemWrapper.isEnvironmentUnity(): Boolean {
        // Gradle run from Unity is detected in one of two ways:
        //
        // 1) Gradle runs inside the Unity app, so the `user.dir` property
        // points to Unity's launcher output directory.
        //
        // 2) Unity launches the JDK process itself, so the `__CFBundleIdentifier`
        // environment variable names the Unity Hub.
        val userDirProp = getProperty("user.dir")
        val bundleProp = getenv("__CFBundleIdentifier")
        // Matched only as a suffix of user.dir, so the Unity project can live at any location.
        val outputPath = "Temp/gradleOut/launcher"

        // Either check is enough. A null user.dir or a missing bundle variable simply counts as no
        // match.
        return (userDirProp?.endsWith(outputPath) == true) || (bundleProp == "com.unity3d.unityhub")
    }
}
