package io.embrace.android.gradle.swazzler.constant

import java.io.File

/**
 * Checkpoints for automated integration tests: when enabled, each one is appended as a line
 * "<checkpoint>[:<detail>]" to a file in the root project folder.
 */
object TestCheckpoints {

    const val FILE_NAME = "embrace-test-checkpoints.txt"

    @Volatile
    private var file: File? = null

    /**
     * Starts a new checkpoints file when [enabled]; otherwise every checkpoint is ignored.
     */
    @JvmStatic
    fun init(enabled: Boolean, rootDir: File) {
        // writeText("") empties any earlier file. When disabled, the reference is cleared and
        // every record becomes a no-op.
        file = if (enabled) File(rootDir, FILE_NAME).apply { writeText("") } else null
    }

    @JvmStatic
    fun started() = record("started")

    @JvmStatic
    fun finished() = record("finished")

    @JvmStatic
    fun exception(throwable: Throwable) = record("exception", "${throwable.javaClass.name}: ${throwable.message}")

    @JvmStatic
    fun registered(taskName: String) = record("registered", taskName)

    @JvmStatic
    fun configured(taskName: String) = record("configured", taskName)

    @JvmStatic
    fun executed(taskName: String) = record("executed", taskName)

    @Synchronized
    private fun record(checkpoint: String, detail: String? = null) {
        // Example: registered("upload") appends the line "registered:upload".
        file?.appendText(if (detail == null) "$checkpoint\n" else "$checkpoint:$detail\n")
    }
}
