package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.NetworkService

/**
 * Sends the build data report; the network service never throws, so neither does [send].
 */
class BuildDataSender(private val networkService: NetworkService, private val gson: Gson) {

    fun send(buildStaticData: BuildStaticData) {
        // The post's result is ignored, so a failed upload never fails the build.
        networkService.postJson(EmbraceEndpoint.BUILD_DATA, gson.toJson(buildStaticData))
    }
}
