package io.embrace.android.gradle.swazzler.di

/**
 * Seconds allowed for writing a request body before the call fails.
 */
private const val NETWORK_WRITE_TIMEOUT_SECONDS = 60L
