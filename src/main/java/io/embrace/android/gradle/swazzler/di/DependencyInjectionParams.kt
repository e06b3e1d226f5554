package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.config.Config

import org.gradle.api.provider.Provider
import java.io.Serializable

/**
 * A setting handed to the injected services; Serializable, as build service parameters are.
 */
interface DependencyInjectionParams : Serializable

class ConfigParams(val symbolStoreHostUrl: String) : DependencyInjectionParams

/**
 * Resolves the config provider immediately, so the config must already be available when this
 * runs.
 */
fun buildDependencyInjectionParams(config: Provider<Config>) = arrayOf<DependencyInjectionParams>(
    config.buildConfigParams()
)

/**
 * Only the symbol store host URL is passed on to injected services.
 */
private fun Provider<Config>.buildConfigParams() = ConfigParams(
    this.get().symbolStoreHostUrl
)
