package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.util.ProjectType

/**
 * Defaults decided from the project when the customer sets no value.
 */
object SmartDefaultsProvider {

    /** Native symbols are uploaded by default only for projects that have them. */
    fun getNdkEnabledSmartDefault(projectType: ProjectType): Boolean =
        projectType == ProjectType.UNITY || projectType == ProjectType.NATIVE
}
