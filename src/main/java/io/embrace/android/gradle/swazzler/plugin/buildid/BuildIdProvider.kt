package io.embrace.android.gradle.swazzler.plugin.buildid

/**
 * Hands out one build id per variant for the whole build.
 */
interface BuildIdProvider {

    /**
     * The build id of [variantName], made on the first request and the same afterwards; null for a null name.
     */
    fun getBuildIdFor(variantName: String?): String?

    /**
     * The build ids handed out so far, by variant name.
     */
    fun getAllBuildIds(): Map<String, String>
}
