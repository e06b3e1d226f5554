package io.embrace.android.gradle.swazzler.plugin;

import static io.embrace.android.gradle.swazzler.network.EmbraceEndpoint.SOURCE_MAP;
import static io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt.isTaskRegistered;
import static io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt.tryGetTaskProvider;
import static io.embrace.android.gradle.swazzler.plugin.task.TaskRegisterKt.registerTask;
import static java.lang.String.format;
import static org.apache.commons.lang3.Validate.notNull;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal.VariantExtension;
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData;
import io.embrace.android.gradle.swazzler.plugin.registration.DeobfuscationArtifactUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.NdkUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRnSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;

final class TaskRegistrationAction implements Action<ApplicationVariant> {

  private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);

  /**
   * Base task name handed to `isTaskRegistered` and `registerTask` together with the variant, for
   * both the duplicate check and the registration.
   */
  private static final String RESOURCE_INJECTION_TASK_NAME = "injectEmbraceResources";
  private static final String RN_RETRIEVER_TASK_NAME = "embraceRNSourcemapGeneratorFor";

  private final TaskContainer projectTasks;
  private final Project project;
  // region Task dependencies
  private final AppExtension androidExtension;
  private final SwazzlerConfiguration swazzlerConfiguration;
  private final Provider<Config> configuration;
  private final EmbraceExtensionInternal embraceExtensionInternal;
  private final SentryLogger sentryLogger;
  // endregion

  TaskRegistrationAction(
      final AppExtension androidExtension,
      final Project project,
      final SwazzlerConfiguration swazzlerConfiguration,
      final Provider<Config> configuration) {
    this.project = project;
    // Validate.notNull throws a NullPointerException with this message, so a bad argument stops
    // construction before any field is stored.
    notNull(androidExtension, "Android Extension is null.");
    notNull(swazzlerConfiguration, "Swazzler configuration is null");
    notNull(configuration, "Config is null");

    this.androidExtension = androidExtension;
    // findByType returns null when no extension of that type is registered. This value is only
    // dereferenced later, inside task configuration actions.
    this.embraceExtensionInternal = project.getExtensions()
        .findByType(EmbraceExtensionInternal.class);
    // Unlike the line above, the chain resolves the logger immediately. The Sentry extension must
    // therefore already be registered when this action is created, or construction fails here.
    this.sentryLogger = project.getExtensions()
        .findByType(SentryLoggerExtension.class).getSentryLogger().get();
    this.projectTasks = project.getTasks();
    this.swazzlerConfiguration = swazzlerConfiguration;
    this.configuration = configuration;
  }

  /** Registers the Embrace tasks for the given variant. */
  @Override
  public void execute(final @NotNull ApplicationVariant variant) {
    // The step order matters: an exception from an earlier step skips all later steps for this
    // variant.
    try {
      notNull(variant, "Variant is null.");
      logger.debug(format("Swazzler tasks registration started for variant %s.", variant.getName()));

      logger.debug("About to attempt registerResourceInjectionTask()");
      registerResourceInjectionTask(variant);

      logger.debug("About to attempt registerDeobfuscationArtifactUploadTask()");
      registerDeobfuscationArtifactUploadTask(variant);

      logger.debug("About to attempt registerReactNativeBundleRetrieverTask()");
      registerReactNativeBundleRetrieverTask(variant);

      logger.debug("About to attempt registerNdkUploadTask()");
      registerNdkUploadTask(variant);

      logger.info(format("Swazzler tasks registration finished for variant %s.", variant.getName()));
    } catch (Exception e) {
      logger.error(format("Error while registering embrace tasks for variant=%s.", variant.getName()), e);
      // The exception is reported to Sentry and to the test checkpoints, then rethrown unchanged.
      // This lets Gradle fail the configuration instead of continuing with a partly wired variant.
      sentryLogger.sendException(e);

      TestCheckpoints.exception(e);
      throw e;
    }
  }

  private void registerResourceInjectionTask(final ApplicationVariant variant) {
    // Guards against registering the same task twice for one variant; an existing registration is
    // left untouched.
    if (isTaskRegistered(
        project, RESOURCE_INJECTION_TASK_NAME, AndroidCompactedVariantData.from(variant))) {
      logger.debug(
          format(
              "Resource Injection task found for variant %s in the task graph. "
                  + "Skipping task registration. This shouldn't happen.",
              variant.getName()));
      return;
    }
    try {

      // The configuration lambda runs only when Gradle realizes the task. At that point it copies
      // the NDK flag and the variant's settings, looked up by variant name in the Embrace
      // extension, into the task's inputs.
      TaskProvider<ResourceInjectionTask> resourceInjectionTask = registerTask(
          project, RESOURCE_INJECTION_TASK_NAME, ResourceInjectionTask.class, variant, (task -> {
            VariantExtension variantExtension =
                embraceExtensionInternal.getVariants().getByName(variant.getName());

            task.getNdkEnabled().set(embraceExtensionInternal.getNdkEnabled());
            task.getAppId().set(variantExtension.getAppId());
            task.getFlavorName().set(variantExtension.getFlavorName());
            task.getSdkConfig().set(variantExtension.getSdkConfig());
            task.getBuildTypeName().set(variantExtension.getBuildTypeName());
            task.getBuildId().set(variantExtension.getBuildId());
          }));

      // flatMap keeps the output directory as a provider tied to the task. Registering it as a
      // generated resource folder therefore makes resource processing depend on the task, without
      // creating the task now.
      variant.registerGeneratedResFolders(
          project.files(resourceInjectionTask.flatMap(ResourceInjectionTask::getGeneratedEmbraceResourcesDirectory)));

      logger.info(
          format("Successfully registered Gradle task: {name=%s, variant=%s}.", resourceInjectionTask.getName(), variant.getName()));
    } catch (UnknownTaskException e) {
      // Wraps the missing-task failure with the task and variant names so the error is actionable;
      // the original exception is kept as the cause.
      TaskException exception = new TaskException(
          format(
              "Missing dependent Gradle task(s). "
                  + "Failed registering Gradle task: {name=%s, variant=%s}.",
              RESOURCE_INJECTION_TASK_NAME, variant.getName()), e);
      TestCheckpoints.exception(exception);
      throw exception;
    }
  }

  private void registerDeobfuscationArtifactUploadTask(@NotNull ApplicationVariant variant) {
    // Registration is delegated to a separate Action that receives the same project and Android
    // extension; any exception it throws propagates to execute.
    Action<ApplicationVariant> registrationAction = new DeobfuscationArtifactUploadTaskRegistration(
        project,
        androidExtension);
    logger.debug("About to execute DeobfuscationArtifactUploadTaskRegistration action");
    registrationAction.execute(variant);
  }

  private void registerReactNativeBundleRetrieverTask(final ApplicationVariant variant) {
    logger.debug("About to register ReactNativeBundleRetrieverTask");
    // The configuration opt-out is checked first, so a disabled retriever registers nothing and
    // installs no callbacks.
    if (swazzlerConfiguration.isRnBundleRetrieverDisabled()) {
      logger.info(format(
          "React Native bundle retriever task is disabled by Embrace config for variant %s.", variant.getName()));
      return;
    }
    logger.info(format("React Native bundle retriever task is enabled for variant %s.", variant.getName()));
    if (isTaskRegistered(
        project, RN_RETRIEVER_TASK_NAME, AndroidCompactedVariantData.from(variant))) {
      logger.debug(
          format(
              "Embrace React Native sourcemap generator task found for variant %s in the task graph. "
                  + "Skipping task registration.",
              variant.getName()));
      return;
    }

    logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it");
    try {
      // For a variant named "freeRelease", capitalize gives "FreeRelease", so this looks for
      // "copyFreeReleaseBundledJs". The callable below likewise looks up "packageFreeRelease".
      String wantedTaskName = format("copy%sBundledJs", StringUtils.capitalize(variant.getName()));
      logger.debug(format(
            "Attempting to configure EmbraceRNSourcemapGeneratorTask. " +
                  "Will iterate over all configured tasks in order to find task=%s",
              wantedTaskName));
      // configureEach visits tasks that already exist and tasks added later. This allows the copy
      // task to be matched even if it is created after this action runs. Every task is visited, so
      // the name check filters to the one wanted.
      projectTasks.configureEach((task -> {
        logger.debug(format("ConfigureEach for task=%s", task.getName()));
        if (task.getName().equals(wantedTaskName)) {
          logger.debug("This task is the one we were looking for. Will attempt to add depends on.");
          // Gradle calls this Callable only when it resolves the copy task's dependencies, so the
          // generator task is registered at that time rather than during this method.
          task.dependsOn(
              (Callable<Object>) () -> {
                logger.debug("Our Callable object has been called. We will try to build the task we want to depend on.");
                String packageTaskName = format("package%s", StringUtils.capitalize(variant.getName()));
                logger.debug(format("Will try to get task provider for task=%s", packageTaskName));
                TaskProvider<Task> packageTaskProvider = tryGetTaskProvider(project, packageTaskName);

                // Without a package task for this variant, the sourcemap generator is not
                // registered. The callable then returns an empty list, which adds no dependency.
                if (packageTaskProvider != null) {
                  logger.debug(format("TaskProvider for task=%s successfully found", packageTaskName));
                  TaskProvider<EmbraceRnSourcemapGeneratorTask> provider =
                      registerTask(
                          project,
                          RN_RETRIEVER_TASK_NAME,
                          EmbraceRnSourcemapGeneratorTask.class,
                          variant, (rnTask -> {
                            rnTask.getApiToken().set(embraceExtensionInternal.getApiToken());
                            VariantExtension variantExtension =
                                embraceExtensionInternal.getVariants().getByName(variant.getName());
                            rnTask.getAppId().set(variantExtension.getAppId());
                            // The upload URL is derived lazily by appending the source-map
                            // endpoint path to the configured symbol store host.
                            rnTask.getUrlSymbolUpload()
                                        .set(embraceExtensionInternal.getSymbolStoreHostUrl().map(
                                                url -> url + SOURCE_MAP.getUrl()));
                            rnTask.getBuildId().set(variantExtension.getBuildId());
                          }));

                  logger.info(format(
                        "Successfully registered Gradle task: %s", RN_RETRIEVER_TASK_NAME));
                  logger.debug(format(
                            "Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of task=%s",
                            task.getName()));

                  // Returning the provider makes the copy task depend on the newly registered
                  // sourcemap generator task.
                  return provider;
                }
                logger.debug(format("TaskProvider for task=%s was not found", packageTaskName));
                return Collections.emptyList();
              }
          );
        }
      }));
    } catch (UnknownTaskException e) {
      // A missing task is fatal: it is wrapped and rethrown so execute reports it and stops.
      TaskException exception = new TaskException(
          format(
              "Missing dependent Gradle task(s). "
                  + "Failed registering Gradle task: {name=%s, variant=%s}.",
              RN_RETRIEVER_TASK_NAME, variant.getName()), e);
      TestCheckpoints.exception(exception);
      throw exception;
    } catch (Exception e) {
      // Any other error is logged and recorded but not rethrown, so execute continues with the NDK
      // upload step.
      logger.error("Error when attempting to handle check for whether to add React Native task.", e);
      TestCheckpoints.exception(e);
    }
  }

  private void registerNdkUploadTask(@NotNull ApplicationVariant variant) {
    Action<ApplicationVariant> ndkUploadTaskRegistration = new NdkUploadTaskRegistration(project,
        androidExtension);
    logger.debug("About to execute NdkUploadTaskRegistration action");
    ndkUploadTaskRegistration.execute(variant);
  }

}
