package io.embrace.android.gradle.swazzler

/**
 * Wraps any failure while the plugin configures a project.
 */
class SwazzlerException(message: String, cause: Throwable) : Exception(message, cause)
