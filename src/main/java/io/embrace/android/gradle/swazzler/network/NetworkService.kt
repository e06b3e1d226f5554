package io.embrace.android.gradle.swazzler.network

/**
 * Sends data to the symbol store.
 */
interface NetworkService {

    /**
     * POSTs [json] to [endpoint]; true when the answer is 2xx. Never throws: failures return false.
     */
    fun postJson(endpoint: EmbraceEndpoint, json: String): Boolean
}
