package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.task.configuration.VariantAware
import io.embrace.android.gradle.swazzler.service.sentry.SentryAwareTask
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import javax.inject.Inject

/**
 * Common class for all tasks.
 *
 */
internal abstract class GradleTask :
    DefaultTask(),
    SentryAwareTask,
    DependencyInjectionAware,
    VariantAware {

    private val logger = Logger.newLogger(GradleTask::class.java)

    /**
     * Injected by Gradle when the task is instantiated.
     */
    @Inject
    open fun getObjects(): ObjectFactory = throw UnsupportedOperationException()

    /**
     * Backing property so the interface member exposes the same Property instance on every read.
     */
    private val _dependencyInjectionProvider: Property<DependencyInjectionProvider> =
        getObjects().property(DependencyInjectionProvider::class.java)
    override val dependencyInjectionProvider
        get() = _dependencyInjectionProvider

    /**
     * Be able to log to sentry from tasks.
     */
    override val sentryLogger: Property<SentryLogger> = getObjects().property(SentryLogger::class.java)

    /**
     * The android build variant.
     *
     * This is only available at configuration time
     */
    @Deprecated("Use VariantData instead")
    @Internal
    protected lateinit var variant: ApplicationVariant

    /**
     * Holds the name dimensions for the build variant that this task is associated with.
     *
     * This property is available at configuration time and execution.
     */
    override val variantInfo: Property<AndroidCompactedVariantData> =
        getObjects().property(AndroidCompactedVariantData::class.java)

    /**
     * Convenience method that can be implemented to configure a task further.
     *
     * @see registerTask
     */
    open fun onInit() {}

    /**
     * Initializes the task in a uniform way while allowing the opportunity for further
     * configuration.
     *
     * @param variant - the actual build variant object
     * @param variantData - the serializable build variant that can be used during task execution
     * @param configurationAction - any additional task configuration
     *
     * @see registerTask
     */
    @Throws(TaskException::class)
    fun <T : GradleTask> init(variant: ApplicationVariant, variantData: AndroidCompactedVariantData, configurationAction: Action<T>?) {
        // Must be assigned before the configuration action runs, since subclasses may read the
        // variant from it.
        this.variant = variant
        // Set before onInit so subclasses can read variantInfo during initialization, as
        // ResourceInjectionTask does.
        variantInfo.set(variantData)
        logger.debug("Task=${this.name} for variant=${variantData.name} is starting to get configured.")

        try {
            // The cast is unchecked; registerTask keeps it sound by passing an action typed to the
            // same class it registers.
            @Suppress("UNCHECKED_CAST")
            configurationAction?.execute(this as T)
            // onInit runs after the caller's action, so values set by the action are visible to
            // it.
            onInit()
        } catch (e: Exception) {
            TestCheckpoints.exception(e)
            sentryLogger.get().sendException(e)
            throw TaskException("An exception was thrown while initializing task: ${this.name}", e)
        }
    }

    /**
     * Convenience method that can be implemented to run special logic during task execution.
     */
    abstract fun onRun()

    /**
     * Internal task setup and delegation to [GradleTask.onRun]
     *
     * See [TaskAction] for how tasks are able to do work.
     */
    @TaskAction
    fun run() {
        try {
            // variantInfo is read at execution time, so it must have been set by init; an unset
            // property makes get throw before onRun runs.
            val message = "Task=${this.name} for variant=${variantInfo.get().name} is starting execution."
            sentryLogger.get().addBreadcrumb(message)
            logger.debug(message)
            onRun()
            TestCheckpoints.executed(this.name)
            // The finish breadcrumb is added only when onRun returns normally; on failure the
            // exception is sent instead.
            sentryLogger.get().addBreadcrumb("Task=${this.name} for variant=${variantInfo.get().name} finished execution.")
        } catch (e: Exception) {
            sentryLogger.get().sendException(e)
            TestCheckpoints.exception(e)
            // The original exception is rethrown unwrapped so Gradle reports the real cause.
            throw e
        }
    }
}
