package io.embrace.android.gradle.swazzler.util

import com.android.Version

/**
 * A version of the Android Gradle plugin, compared by its numeric parts.
 */
class AgpVersion(val version: String) : Comparable<AgpVersion> {

    /**
     * E.g. 7.2.0-beta01 gives [7, 2, 0]; a non-numeric part counts as 0.
     */
    private val parts: List<Int> = version.split('.', '-').take(3).map { it.toIntOrNull() ?: 0 }

    /**
     * Compares only as many parts as both have, so 7.2 equals 7.2.0.
     */
    override fun compareTo(other: AgpVersion): Int =
        parts.zip(other.parts).map { (a, b) -> a.compareTo(b) }.firstOrNull { it != 0 } ?: 0

    override fun toString(): String = version

    companion object {
        /** The version applied to the build being configured. */
        val CURRENT = AgpVersion(Version.ANDROID_GRADLE_PLUGIN_VERSION)
        val AGP_7_2_0 = AgpVersion("7.2.0")

        fun isAtLeast(version: AgpVersion): Boolean = CURRENT >= version
    }
}
