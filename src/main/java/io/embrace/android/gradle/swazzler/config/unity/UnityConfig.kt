package io.embrace.android.gradle.swazzler.config.unity

import java.io.Serializable

/**
 * The Unity settings of embrace-config.json; [symbolsDir] is relative to the project folder.
 */
data class UnityConfig(val symbolsDir: String?) : Serializable
