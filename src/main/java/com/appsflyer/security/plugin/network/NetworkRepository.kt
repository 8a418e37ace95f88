package com.appsflyer.security.plugin.network

import com.appsflyer.security.plugin.network.models.requests.GenerateAarBody
import com.appsflyer.security.plugin.network.models.responses.CurrentBuildResponse
import com.appsflyer.security.plugin.network.models.responses.DownloadAarResponse
import com.appsflyer.security.plugin.network.models.responses.Status
import com.appsflyer.security.plugin.network.resources.AppId
import com.appsflyer.security.plugin.utils.BUILDING_IN_PROGRESS_LOG
import com.appsflyer.security.plugin.utils.DELAY_MILLIS
import com.appsflyer.security.plugin.utils.MAX_RETRIES
import com.appsflyer.security.plugin.utils.MAX_RETRIES_EXCEEDED_ERR

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpStatusCode

import java.io.Closeable
import java.io.File

import kotlinx.coroutines.delay

import org.gradle.api.GradleException
import org.gradle.api.logging.Logger

/**
 * Calls the resources of [AppId] on the security SDK server. Failed answers reach the validator of
 * [createHttpClient], which fails the build.
 */
class NetworkRepository(authToken: String, private val logger: Logger) : Closeable {
    private val client: HttpClient = createHttpClient(authToken, logPrint = logger::info)

    /**
     * Writes the AAR into [file]. A 404 answer means that the server holds no AAR yet.
     */
    suspend fun downloadAar(appId: String, vName: String, sdkVersion: String, file: File): DownloadAarResponse {
        try {
            file.writeBytes(client.get(AppId.DownloadAar(appId, vName, sdkVersion)).readBytes())
        } catch (exception: GradleException) {
            // The chain is searched, as coroutines' stack trace recovery may wrap the exception again.
            val cause = generateSequence<Throwable>(exception) { it.cause }.firstNotNullOfOrNull { it as? ResponseException }
            if (cause?.response?.status != HttpStatusCode.NotFound) {
                throw exception
            }
            return DownloadAarResponse(isFileExist = false)
        }
        return DownloadAarResponse(isFileExist = true)
    }

    suspend fun generateAar(appId: String, vName: String, sdkVersion: String, body: GenerateAarBody) {
        client.post(AppId.GenerateAar(appId, vName, sdkVersion)) { setBody(body) }
    }

    /**
     * Asks again every [DELAY_MILLIS] while the build is in progress, at most [MAX_RETRIES] times.
     */
    suspend fun getBuildStatus(appId: String, vName: String, sdkVersion: String): CurrentBuildResponse {
        for (attempt in 1..MAX_RETRIES) {
            val response: CurrentBuildResponse = client.get(AppId.CurrentBuildStatus(appId, vName, sdkVersion)).body()
            if (response.status != Status.IN_PROGRESS) {
                return response
            }
            logger.lifecycle(String.format(BUILDING_IN_PROGRESS_LOG, attempt, MAX_RETRIES, response.status))
            delay(DELAY_MILLIS)
        }
        throw GradleException(MAX_RETRIES_EXCEEDED_ERR)
    }

    override fun close() {
        client.close()
    }
}
