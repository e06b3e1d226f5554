package io.embrace.android.gradle.swazzler.config

import java.io.Serializable

/**
 * The symbol store host (replaced by embrace.baseUrl) and the suffix of the tracer calls that swazzling injects.
 */
class Config(baseUrl: String = DEFAULT_BASE_URL) : Serializable {

    val symbolStoreHostUrl: String = baseUrl.getBaseUrl()

    val swazzlerMethodSuffix: String = SWAZZLER_METHOD_SUFFIX

    companion object {
        /** A placeholder on a reserved domain; a real host comes from embrace.baseUrl. */
        const val DEFAULT_BASE_URL = "https://symbol-store.example"
        /**
         * Example: a traced onClick gets the tracer method onClick_preSwazzled.
         */
        const val SWAZZLER_METHOD_SUFFIX = "_preSwazzled"
    }
}

/**
 * The host URL without trailing slashes, to which the endpoint paths are appended.
 */
fun String.getBaseUrl(): String = trimEnd('/')
