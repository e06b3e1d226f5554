package io.embrace.android.gradle.swazzler.util

/**
 * Reads system properties and environment variables.
 */
class SystemWrapper {
    /**
     * Each returns null when the property or variable is not set.
     */
    fun getProperty(key: String): String? = System.getProperty(key)

    fun getenv(name: String): String? = System.getenv(name)
}
