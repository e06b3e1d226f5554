package io.embrace.android.gradle.swazzler.di

import okhttp3.OkHttpClient

/**
 * The shared services injected into the plugin's tasks.
 */
interface DependencyInjectionProvider {
    /**
     * The client shared by every task that receives this provider.
     */
    val okHttpClient: OkHttpClient
}
