/*
 * Builds the configuration actions for two tasks: the mapping upload task gets its ids, token and
 * URL as providers from embrace-internal, and merging resources is finalized by the NDK upload.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.tasks.MergeResources
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.util.checkNotNull
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Sets the mapping upload's ids, token and URL from embrace-internal; the mapping file is looked up under the
 * project's build folder.
 */
internal fun createDeobfuscationArtifactUploadTaskAction(
    project: Project,
    variant: ApplicationVariant
): Action<DeobfuscationArtifactUploadTask> {
    // The extension is looked up once, when the action is created, so it must already be
    // registered then.
    val embraceExtensionInternal = checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
    return Action { task ->
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        task.appId.set(variantExtension.appId)
        task.apiToken.set(embraceExtensionInternal.apiToken)
        task.buildId.set(variantExtension.buildId)
        // map keeps the URL lazy: a host H gives H/v2/store/mapping, and an unset host leaves the
        // URL unset.
        task.urlSymbolUpload.set(embraceExtensionInternal.symbolStoreHostUrl.map { it + EmbraceEndpoint.MAPPING.url })
        // This points at the whole build directory rather than at a single mapping file.
        task.buildInfoInputDirectory.set(project.layout.buildDirectory)
    }
}

/**
 * Merging the variant's resources is finalized by the NDK symbol upload.
 */
internal fun createMergeResourcesAction(ndkUploadTaskProvider: TaskProvider<NdkUploadTask>): Action<in MergeResources> =
    Action<Task> { it.finalizedBy(ndkUploadTaskProvider) }
