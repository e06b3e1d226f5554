/*
 * Gradle plugin entry point that wires the Embrace build tooling into an Android application
 * project. Setup runs in three stages: apply starts error reporting and waits for the Android
 * application plugin, that callback registers the extensions and the bytecode instrumentation, and
 * an afterEvaluate callback builds the swazzler configuration and registers dependency
 * installation, build reporting and per-variant tasks. The two lateinit fields carry state between
 * these stages, so swazzlerConfiguration can only be read once afterEvaluate has run. Failures in
 * the two main stages are wrapped, sent to Sentry and rethrown, which stops the build.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.di.SetupDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.registerAsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager.registerOldDependencyManager
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.SmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.rules.registerOldTransformTasks
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SetupSentryLogger
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Class that represents the entry point for the plugin
 */
public class SwazzlerPlugin : Plugin<Project> {

    /**
     * Shared by every method below, so each log line names this class as its source.
     */
    private val logger = Logger.newLogger(SwazzlerPlugin::class.java)

    /**
     * Assigned as the first step of apply; calling any method that reports to Sentry before apply
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var sentryLoggerProvider: Provider<out SentryLogger>
    /**
     * Assigned only in initializeSwazzlerConfiguration during afterEvaluate, after the user's
     * swazzler block has been read; code that runs earlier must read it lazily.
     */
    private lateinit var swazzlerConfiguration: SwazzlerConfiguration

    override fun apply(project: Project) {
        // Initialize Sentry before anything else
        sentryLoggerProvider = SetupSentryLogger().invoke(project)

        // Applied before any further logging so that the messages below already follow the
        // project's chosen level.
        Logger.setEmbraceLogLevel(project.getLogLevel())
        sentryLoggerProvider.get().addBreadcrumb("Applied plugin for project.")
        // Checkpoints record progress, and the finished or exception checkpoint is recorded later
        // in the Android plugin callback.
        TestCheckpoints.init(project.isTestCheckpointsEnabled(), project.rootDir)
        TestCheckpoints.started()

        logger.info(
            "Embrace plugin entry point for project=${project.name}. Will not configure until " +
                    "android application plugin has been applied."
        )

        // withPlugin runs the block at once if the Android application plugin is already applied,
        // or later when it is applied, so plugin order in the build script does not matter. If
        // that plugin is never applied, nothing below runs.
        project.pluginManager.withPlugin("com.android.application") {
            logger.info(
                "Android Application plugin has been applied for project=${project.name}. Starting to configure " +
                        "embrace plugin."
            )
            sentryLoggerProvider.get().addBreadcrumb("AGP applied to project.")

            // Any exception in this block, including a failed cast of the android extension, goes
            // to handlePluginException, which always throws; finished is therefore skipped on
            // failure.
            try {
                // Build the config provider from the project properties
                val swazzlerConfigProvider = buildConfig(project)

                // Get the Android extension from the project
                val androidExtension = project.properties["android"] as AppExtension
                // The cast above to AppExtension requires the application plugin, which withPlugin
                // guarantees is present.
                logger.debug("Android extension obtained.")

                // Declare the types of extensions that the plugin will read inputs from
                val swazzlerExtension = project.extensions.create(
                    "swazzler",
                    SwazzlerExtension::class.java,
                    project
                )
                // The extensions are created here, before the build script's own blocks are
                // evaluated, so that users can configure swazzler and embrace in their scripts.
                logger.debug("Swazzler extension successfully created")
                val embraceExtension = project.extensions.create(
                    "embrace",
                    EmbraceExtension::class.java,
                    project
                )
                // Holds per-variant data filled in by configureEmbraceExtensionInternal; it takes
                // project.objects rather than the project.
                val embraceExtensionInternal = project.extensions.create(
                    "embrace-internal",
                    EmbraceExtensionInternal::class.java,
                    project.objects
                )

                // The variant container is built through the compatibility helper instead of being
                // created directly by the extension.
                embraceExtensionInternal.variants =
                    GradleCompatibilityHelper.domainObjectContainer(project.objects,
                        EmbraceExtensionInternal.VariantExtension::class.java, project)
                logger.debug("Embrace extension successfully created")

                // Send configuration to Dependencies factory
                DependenciesFactory.configuration = swazzlerConfigProvider
                // DependenciesFactory.configuration is set just before this point, so it is
                // already available when swazzling is registered.
                logger.debug("About to register swazzling.")
                // Runs at apply time, before swazzlerConfiguration exists; registerSwazzling
                // handles this by passing a lazy getter.
                registerSwazzling(androidExtension, project, swazzlerConfigProvider)

                // Registering the after evaluate callback. Is invoked when the Gradle configuration is done, and before
                // any task starts execution.
                logger.info("Registering Project's after evaluation listener.")
                // Deferred until the build script has been evaluated, so that extension values set
                // by the user are visible when the configuration is built.
                project.afterEvaluate {
                    onProjectEvaluated(
                        it,
                        androidExtension,
                        swazzlerExtension,
                        embraceExtension,
                        swazzlerConfigProvider
                    )
                }
                TestCheckpoints.finished()
            } catch (exception: Exception) {
                TestCheckpoints.exception(exception)
                handlePluginException(exception)
            }
        }
    }

    /**
     * Order matters here: the swazzler configuration must be built first, because the dependency
     * manager, the build reporter, every TaskRegistrationAction and the Sentry tags all read it.
     */
    @SuppressWarnings("UnstableApiUsage")
    internal fun onProjectEvaluated(
        project: Project,
        androidAppExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension,
        embraceExtension: EmbraceExtension,
        config: Provider<Config>
    ) {
        // The closing breadcrumb at the end is reached only on success, because
        // handlePluginException always rethrows.
        sentryLoggerProvider.get().addBreadcrumb("Project after evaluate callback started")
        try {
            logger.info("Project=${project.name} has been evaluated, Embrace.io tasks will try to get registered.")
            initializeSwazzlerConfiguration(project, swazzlerExtension)

            // Register the dependencies installer
            registerDependencyManager(project)

            // Initialize the Dependency Injection factory
            SetupDependencyInjectionProvider().invoke(project, config)

            // One shared list that starts empty and gains an entry as each variant is configured
            // below; it is passed to the build reporter before it is filled.
            val variantConfigurations =
                project.objects.listProperty(VariantConfiguration::class.java).run {
                    // Finalizing on read makes the list's contents fixed once a consumer first
                    // reads it, so any variant added after that read cannot change what was
                    // already seen.
                    GradleCompatibilityHelper.finalizeValueOnRead(this)
                    this
                }

            // A single build id provider is shared by the build reporter and by every variant's
            // internal extension.
            val buildIdProvider = initializeBuildIdProvider(project)
            initializeBuildReporter(project, variantConfigurations, buildIdProvider)

            // One builder is created and reused for every variant.
            val variantConfigurationBuilder = VariantConfigurationBuilder.Factory.of(
                projectPath = project.layout.projectDirectory,
                providers = project.providers,
                embraceExtension = embraceExtension,
                sentryLoggerProvider = sentryLoggerProvider
            )

            logger.info("About to configure each variant")
            // configureEach runs the block for each existing variant and for any variant added
            // later, and it can run lazily rather than during this loop.
            androidAppExtension.applicationVariants.configureEach { variant ->
                logger.info("Configuring variant=${variant.name}")
                // The result is a Provider, so the variant's settings are not computed until
                // something reads them.
                val variantConfiguration = variantConfigurationBuilder.buildVariantConfiguration(
                    variant = variant,
                    sentryLoggerProvider = sentryLoggerProvider
                )

                // Configure the embrace extension internal
                configureEmbraceExtensionInternal(
                    variant, variantConfiguration, buildIdProvider, config, androidAppExtension, project
                )

                // Adds this variant's configuration provider to the list consumed by the build
                // reporter.
                GradleCompatibilityHelper.add(variantConfigurations, variantConfiguration)

                logger.debug("About to execute TaskRegistrationAction for variant=${variant.name}")
                // Execute the TaskRegistrationAction to register the tasks of this variant
                TaskRegistrationAction(
                    androidAppExtension,
                    project,
                    swazzlerConfiguration,
                    config
                ).execute(variant)
                logger.debug("Successfully executed TaskRegistrationAction for variant=${variant.name}")
                logger.info("Successfully configured variant=${variant.name}")
            }
            logger.info("Successfully configured Embrace.io swazzler plugin.")

            // Runs after all per-variant callbacks have been registered, and reads
            // swazzlerConfiguration, which has been initialized by this point.
            sentryLoggerProvider.get().addStaticDataTags(
                project,
                DependenciesFactory.systemWrapper,
                swazzlerConfiguration
            )
        } catch (exception: Exception) {
            // Rethrows as SwazzlerException, so the build fails at configuration.
            handlePluginException(exception)
        }
        sentryLoggerProvider.get().addBreadcrumb("Project after evaluate callback finished")
    }

    /**
     * Registers five configuration actions on the same EmbraceExtensionInternal, one per data
     * source, and they are applied in this order. The compacted variant data is taken once from
     * the variant and shared by the variant-data action and the smart-configuration action.
     */
    private fun configureEmbraceExtensionInternal(
        variant: ApplicationVariant,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Provider<Config>,
        androidExtension: AppExtension,
        project: Project
    ) {
        // Computed once so that both actions that need variant details receive the same snapshot.
        val compactedVariantData = AndroidCompactedVariantData.from(variant)
        project.extensions.apply {
            // Copies the lazily built variant configuration into the entry for this variant's
            // name.
            configure(
                EmbraceExtensionInternal::class.java,
                VariantConfigurationToEmbraceExtensionInternal(
                    variant.name,
                    variantConfigurationProvider,
                    project.objects
                )
            )
            configure(
                EmbraceExtensionInternal::class.java,
                VariantDataToEmbraceExtensionInternal(
                    variant.name,
                    compactedVariantData,
                    project.objects
                )
            )
            configure(
                EmbraceExtensionInternal::class.java,
                BuildIdToEmbraceExtensionInternal(
                    variant.name,
                    buildIdProvider,
                    project.objects
                )
            )
            // Takes only the config provider with no variant name, so this action is registered
            // again for each variant.
            configure(
                EmbraceExtensionInternal::class.java,
                ConfigToEmbraceExtensionInternal(config)
            )

            configure(
                EmbraceExtensionInternal::class.java,
                SmartConfigurationToEmbraceExtensionInternal(
                    variantConfigurationProvider = variantConfigurationProvider,
                    variantInfo = compactedVariantData,
                    androidExtension = androidExtension,
                    project = project
                )
            )
        }
    }

    /**
     * Chooses between two instrumentation paths based on the project, and registers exactly one of
     * them.
     */
    internal fun registerSwazzling(
        androidExtension: AppExtension,
        project: Project,
        config: Provider<Config>
    ) {
        // Get the configuration lazily.
        val configGetter = lazy {
            // Read only when the lazy value is first accessed; reading it before afterEvaluate has
            // initialized the field throws.
            swazzlerConfiguration
        }

        // When the ASM path is chosen, the Transform path and its config provider are not used.
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Using WebObject ASM API for Swazzling")
            registerAsmTasks(project, configGetter)
            logger.debug("Successfully registered WebOjbect ASM API")
        } else {
            logger.info("Using Transform API for Swazzling")
            registerOldTransformTasks(
                project,
                androidExtension,
                configGetter,
                config
            )
            logger.debug("Successfully registered Old Transform API")
        }
    }

    /**
     * Wires build reporting from the shared factory dependencies, the swazzler configuration and
     * the build id provider; the variant list may still be empty at this point.
     */
    private fun initializeBuildReporter(
        project: Project,
        variantConfigurationsProperty: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ) {
        try {
            BuildReporterFactory(
                buildDataSender = DependenciesFactory.buildDataSender,
                systemWrapper = DependenciesFactory.systemWrapper,
                swazzlerConfiguration = swazzlerConfiguration,
                buildIdProvider = buildIdProvider
            ).buildReporter(project, variantConfigurationsProperty)
        } catch (exception: Exception) {
            // Wraps and rethrows, so a failure while setting up reporting also fails the
            // configuration.
            handlePluginException(exception)
        }
    }

    /**
     * Creates the project's build id provider once and returns it unchanged; the call to also only
     * adds logging.
     */
    private fun initializeBuildIdProvider(
        project: Project
    ): Provider<BuildIdProvider> {
        logger.debug("Creating build id provider that will be used for all tasks")
        return project.buildBuildIdProvider().also {
            logger.debug("Successfully created build id provider")
        }
    }

    /**
     * The only place that assigns swazzlerConfiguration; this must run before anything that reads
     * the field.
     */
    private fun initializeSwazzlerConfiguration(
        project: Project,
        swazzlerExtension: SwazzlerExtension,
    ) {
        logger.debug("Building swazzler configuration")
        // Build swazzler configuration
        swazzlerConfiguration = SwazzlerConfiguration.buildFrom(project, swazzlerExtension)
        logger.debug("Swazzler configuration successfully built")
    }

    /**
     * Never returns normally: the original exception becomes the cause of a SwazzlerException,
     * which is reported and then thrown.
     */
    internal fun handlePluginException(exception: Exception) {
        // Wrap the exception, report it to Sentry and rethrow the wrapper
        val wrappedException = SwazzlerException("An exception was thrown while configuring SwazzlerPlugin.", exception)
        sentryLoggerProvider.get().sendException(wrappedException)
        throw wrappedException
    }

    /**
     * Nothing runs until the provider is queried. If a base URL property is present, for example
     * one pointing at a local test host, Config gets that URL; otherwise default Config values are
     * used.
     */
    internal fun buildConfig(project: Project): Provider<Config> {
        return project.provider {
            logger.debug("Initializing config")
            // The base URL is read through the compatibility helper so that it can be read at
            // configuration time.
            GradleCompatibilityHelper.forUseAtConfigurationTime(project.getBaseUrl()).let {
                if (it.isPresent) {
                    logger.debug("Replacing host with:${it.get()}")
                    Config(baseUrl = it.get())
                } else {
                    Config()
                }
            }
        }
    }

    /**
     * Picks the dependency installer based on the swazzler configuration, so it must be called
     * after initializeSwazzlerConfiguration.
     */
    private fun registerDependencyManager(project: Project) {
        if (swazzlerConfiguration.shouldUseNewDependencyInstaller()) {
            logger.info("Will use new dependencies installer")
            project.installDependencies(swazzlerConfiguration)
        } else {
            // Only a warning is logged: the old installer is still registered even when the
            // configuration cache is on.
            if (project.isConfigurationCacheEnabled()) {
                logger.warn("--configuration-cache was detected. Please set useNewDependencyInstaller=true for configuration cache to work properly.")
            }
            logger.info("Will use old dependencies installer")
            registerOldDependencyManager(project, swazzlerConfiguration)
        }
    }
}
