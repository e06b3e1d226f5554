/*
 * Posts JSON to the symbol store with OkHttp and turns every outcome into a boolean: a 2xx answer
 * gives true, while a non-2xx answer or any exception gives false, with a warning unless logs are
 * muted.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.HttpConstants
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [NetworkService] that posts to [baseUrl] + the endpoint path; with [muteLogs] failures are not logged.
 */
class OkHttpNetworkService(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean
) : NetworkService {

    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    override fun postJson(endpoint: EmbraceEndpoint, json: String): Boolean = try {
        val request = Request.Builder()
            .url(baseUrl + endpoint.url)
            .post(json.toRequestBody(HttpConstants.MEDIA_TYPE_JSON))
            .build()
        // execute is synchronous, so the caller waits for the answer; use closes the response once
        // its status has been read.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful && !muteLogs) {
                logger.warn("Request to ${endpoint.url} failed with code=${response.code}")
            }
            response.isSuccessful
        }
    } catch (e: Exception) {
        // The catch covers building the request as well as the call, for example a malformed base
        // URL, so postJson never throws.
        if (!muteLogs) {
            logger.warn("Request to ${endpoint.url} failed", e)
        }
        false
    }
}
