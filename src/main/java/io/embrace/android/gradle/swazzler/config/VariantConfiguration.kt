package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import java.io.Serializable

/**
 * The embrace configuration of one variant, from embrace-config.json or the embrace extension.
 *
 * A null [ndkEnabled] means the customer did not set it.
 */
data class VariantConfiguration(
    val appId: String?,
    val apiToken: String,
    val versionCode: Int?,
    val versionName: String?,
    val packageName: String?,
    val variantName: String,
    val variantVersion: String?,
    val sdkConfig: String? = null,
    val unityConfig: UnityConfig? = null,
    val ndkEnabled: Boolean? = null
) : Serializable
