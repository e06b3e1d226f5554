package io.embrace.android.gradle.swazzler.plugin.task

import okhttp3.ResponseBody

/**
 * The answer of the symbol store to an upload.
 */
interface UploadResponse {
    /** A 2xx answer. */
    fun onResponse(body: ResponseBody)

    /** Any other answer, with its status message and code. */
    fun onError(message: String, code: Int)
}
