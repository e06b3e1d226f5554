/*
 * Lets a task carry its Android variant's compacted data, which @Internal keeps out of the tracked
 * task inputs.
 */
package io.embrace.android.gradle.swazzler.plugin.task.configuration

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

interface VariantAware : Task {
    @get:Internal
    val variantInfo: Property<AndroidCompactedVariantData>
}
