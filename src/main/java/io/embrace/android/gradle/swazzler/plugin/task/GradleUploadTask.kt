package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.Logger
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import java.io.IOException

/**
 * Base of the tasks that upload build artifacts to the symbol store.
 */
internal abstract class GradleUploadTask : GradleTask() {

    private val logger = Logger.newLogger(GradleUploadTask::class.java)

    /**
     * These are task inputs: a change to any of them makes Gradle rerun the task instead of
     * treating it as up to date.
     */
    @get:Input
    val appId: Property<String> = getObjects().property(String::class.java)

    @get:Input
    val apiToken: Property<String> = getObjects().property(String::class.java)

    @get:Input
    val buildId: Property<String> = getObjects().property(String::class.java)

    @get:Input
    val urlSymbolUpload: Property<String> = getObjects().property(String::class.java)

    override fun onRun() {
        // The API token is left out of this log line.
        logger.debug("Task=$name uploads to ${urlSymbolUpload.get()} {app-id=${appId.get()}, build-id=${buildId.get()}}")
    }

    /**
     * A multipart form that already holds the app id, the API token and the build id.
     */
    protected fun newUploadForm(): MultipartBody.Builder = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("app", appId.get())
        .addFormDataPart("token", apiToken.get())
        .addFormDataPart("id", buildId.get())

    /**
     * POSTs [body] to [url] with the injected HTTP client and hands the answer to [response].
     */
    @Throws(IOException::class)
    fun executeUpload(url: String, body: RequestBody, response: UploadResponse) {
        val request = Request.Builder().url(url).post(body).build()
        // use closes the response, and its body with it, after the callback returns, so the body
        // must be read inside the callback.
        dependencyInjectionProvider.get().okHttpClient.newCall(request).execute().use {
            if (it.isSuccessful) {
                response.onResponse(it.body!!)
            } else {
                response.onError(it.message, it.code)
            }
        }
    }
}
