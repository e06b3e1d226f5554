package io.embrace.android.gradle.swazzler.network

/**
 * Paths of the symbol store, appended to its host URL.
 */
enum class EmbraceEndpoint(val url: String) {
    /**
     * Paths begin with '/' because they are concatenated directly to the host URL.
     */
    MAPPING("/v2/store/mapping"),
    NDK("/v2/store/ndk"),
    SOURCE_MAP("/v2/store/sourcemap"),
    BUILD_DATA("/v2/store/build-data")
}
