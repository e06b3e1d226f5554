package io.embrace.android.gradle.swazzler.util

/**
 * Returns [value], or throws an IllegalStateException when it is null.
 */
fun <T : Any> checkNotNull(value: T?): T =
    value ?: throw IllegalStateException("Required value was null.")
