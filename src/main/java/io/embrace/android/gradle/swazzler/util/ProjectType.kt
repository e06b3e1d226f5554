package io.embrace.android.gradle.swazzler.util

/**
 * The kind of app project, which decides where native symbols come from.
 */
enum class ProjectType {
    /** An export of a Unity game: symbols in the export's symbols folder. */
    UNITY,

    /** An app with an external native build (CMake or ndk-build). */
    NATIVE,

    /** Neither: no native symbols of its own. */
    OTHER
}
