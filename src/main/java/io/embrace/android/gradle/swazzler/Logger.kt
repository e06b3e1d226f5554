package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logging

/**
 * Per-class logger of the plugin, writing through Gradle's logging.
 *
 * Without embrace.logLevel each message keeps its own Gradle level. With it, messages below that level are dropped
 * and the others are written at the lifecycle level or above, so they show without Gradle's --info or --debug.
 */
class Logger<T>(clazz: Class<out T>) {

    private val delegate = Logging.getLogger(clazz)
    private val tag = "[embrace:${clazz.simpleName}]"

    fun debug(message: String) = log(LogLevel.DEBUG, message, null)

    fun info(message: String) = log(LogLevel.INFO, message, null)

    fun warn(message: String) = log(LogLevel.WARN, message, null)

    fun warn(message: String, throwable: Throwable) = log(LogLevel.WARN, message, throwable)

    fun error(message: String, throwable: Throwable) = log(LogLevel.ERROR, message, throwable)

    private fun log(level: LogLevel, message: String, throwable: Throwable?) {
        // Read once per message; volatile, so a level set on another thread is seen.
        val threshold = embraceLogLevel
        val gradleLevel = when {
            threshold == null -> level
            // LogLevel follows enum order, DEBUG < INFO < LIFECYCLE < WARN < QUIET < ERROR.
            // Example: with threshold INFO, debug is dropped, info is written at LIFECYCLE and
            // warn stays WARN.
            level < threshold -> return
            else -> maxOf(level, LogLevel.LIFECYCLE)
        }
        delegate.log(gradleLevel, "$tag $message", throwable)
    }

    companion object {
        @Volatile
        private var embraceLogLevel: LogLevel? = null

        @JvmStatic
        fun <T> newLogger(clazz: Class<out T>): Logger<T> = Logger(clazz)

        /**
         * Sets the level from embrace.logLevel ("debug", "info", "warn" or "error", any case); null or an unknown
         * value leaves Gradle's own levels in charge.
         */
        fun setEmbraceLogLevel(level: String?) {
            // "warning" is accepted as well as "warn".
            embraceLogLevel = when (level?.lowercase()) {
                "debug" -> LogLevel.DEBUG
                "info" -> LogLevel.INFO
                "warn", "warning" -> LogLevel.WARN
                "error" -> LogLevel.ERROR
                else -> null
            }
        }
    }
}
