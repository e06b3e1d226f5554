package io.embrace.android.gradle.swazzler.plugin.task

/**
 * Unchecked failure of one of the plugin's tasks.
 */
class TaskException(message: String, cause: Throwable) : RuntimeException(message, cause)
