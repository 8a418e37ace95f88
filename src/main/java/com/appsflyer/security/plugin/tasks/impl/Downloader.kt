/*
 * Fetches the security SDK AAR into a temp file through NetworkRepository, asking the server to
 * build it only when the first download finds no file. Each repository call is a suspend function
 * run to completion with runBlocking on the given scope's context, so the steps run strictly in
 * order on the calling thread. The repository is closed when the sequence ends, and any exception
 * deletes the temp file before it propagates.
 */
package com.appsflyer.security.plugin.tasks.impl

import com.appsflyer.security.plugin.network.NetworkRepository
import com.appsflyer.security.plugin.network.models.requests.GenerateAarBody
import com.appsflyer.security.plugin.network.models.responses.CurrentBuildResponse
import com.appsflyer.security.plugin.network.models.responses.Status
import com.appsflyer.security.plugin.utils.AAR_FILE_EXT
import com.appsflyer.security.plugin.utils.GET_STATUS_ERR
import com.appsflyer.security.plugin.utils.TEMP_AAR_FILE_NAME

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import org.gradle.api.GradleException
import org.gradle.api.logging.Logger

class Downloader(
    private val authToken: String,
    private val certificateHashes: List<String>,
    private val logger: Logger,
    private val appId: String,
    private val vName: String,
    private val sdkVersion: String,
    private val coroutineScope: CoroutineScope
) {
    fun downloadSecuritySdk(): File {
        // The file is created in the system temp directory, and the caller moves it into place. On
        // failure it is deleted.
        val tempFile: File = File.createTempFile(TEMP_AAR_FILE_NAME, AAR_FILE_EXT)

        try {
            // use closes the repository on normal exit and when an exception is thrown.
            NetworkRepository(authToken, logger)
                .use {
                    // Generate the SDK on the server only when it is not yet available for download
                    if (!downloadAar(it, tempFile)) {
                        generateAar(it)
                        // A status other than DONE throws here, so the second download runs only
                        // after a finished build.
                        getBuildStatus(it)
                        if (!downloadAar(it, tempFile)) {
                            logAndThrow("Failed to generate and download Resources.")
                        }
                    }
                }
        } catch (e: Exception) {
            tempFile.delete()
            throw e
        }
        return tempFile
    }

    private fun generateAar(networkRepository: NetworkRepository) {
        blocking { networkRepository.generateAar(appId, vName, sdkVersion, GenerateAarBody(certificateHashes)) }
    }

    private fun getBuildStatus(networkRepository: NetworkRepository) {
        val statusResponse: CurrentBuildResponse = blocking { networkRepository.getBuildStatus(appId, vName, sdkVersion) }

        if (statusResponse.status != Status.DONE) {
            // The message shows the status and the server's error as they came back, null
            // included.
            val message = String.format(GET_STATUS_ERR, statusResponse.status, statusResponse.error)

            logAndThrow(message)
        }
    }

    private fun downloadAar(networkRepository: NetworkRepository, outputFile: File): Boolean {
        // isFileExist reports success; false makes downloadSecuritySdk request a build.
        return blocking { networkRepository.downloadAar(appId, vName, sdkVersion, outputFile) }.isFileExist
    }

    private fun <T> blocking(block: suspend CoroutineScope.() -> T): T {
        // Blocks the calling build thread until block finishes, running it in the scope's context.
        return runBlocking(coroutineScope.coroutineContext, block)
    }

    /**
     * The Nothing return type lets callers use it as a branch that never continues.
     */
    private fun logAndThrow(message: String): Nothing {
        logger.error(message)
        throw GradleException(message)
    }
}
