package com.appsflyer.security.plugin

import com.appsflyer.security.plugin.network.models.responses.Status
import com.appsflyer.security.plugin.tasks.DownloadAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.utils.COULD_NOT_GENERATE_AAR_FILE
import com.appsflyer.security.plugin.utils.ENDPOINT_PROPERTY
import com.appsflyer.security.plugin.utils.GET_STATUS_ERR

import java.io.File
import java.util.zip.ZipFile

import org.gradle.api.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import stubs.SdkServerStandIn

class DownloadJobsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Picks the paidRelease download task, the only one whose name ends with the amazon channel.
     */
    private val Project.download get() = tasks.withType(DownloadAppsFlyerSecuritySDK::class.java).first { it.name.endsWith("-amazon") }

    @Test
    fun `the download task generates then downloads the AAR that the consume task consumes`() {
        val project = evaluate(dir, androidBuild(applicationId = "com.example.generate"))

        // The download must run first, since execute runs no dependencies.
        project.download.execute()
        project.tasks.getByName("consumeAppsFlyerSecurityPaidRelease").execute()

        val aar = project.file("build/generated/appsflyer/aar/com_example_generate/af-security-com.example.generate-amazon.aar")
        val info = ZipFile(aar).use { it.getInputStream(it.getEntry("security-sdk.properties")).reader().readText() }
        assertTrue("sdkVersion=6.14.0" in info && "certificateHashes=hash3" in info, info)
    }

    @Test
    fun `an AAR already present skips the server`() {
        // The wrong token shows the server is never asked: any request would get a 401.
        val project = evaluate(dir, androidBuild(authToken = "wrong"))
        val aar = project.download.getOutputFile().apply { writeText("present") }

        project.download.execute()

        assertEquals("present", aar.readText())
    }

    @Test
    fun `a failed build on the server fails the download with its status`() {
        val project = evaluate(dir, androidBuild(applicationId = "com.example.failed", paidHashes = "[]"))

        val messages = failureMessages { project.download.execute() }

        val expected = String.format(GET_STATUS_ERR, Status.FAILED, "No certificate hash was given")
        assertTrue(expected in messages, messages.toString())
    }

    @Test
    fun `a wrong auth token fails through the client's validator`() {
        val project = evaluate(dir, androidBuild(authToken = "wrong"))

        val messages = failureMessages { project.download.execute() }

        // A 401 reaches the build as the client validator's message, somewhere in the cause chain.
        assertTrue(messages.any { it.startsWith("Failed to download Resources.\n\t* Reason:") && "401" in it }, messages.toString())
    }

    @Test
    fun `the consume task fails when the AAR is missing`() {
        val project = evaluate(dir, androidBuild())

        val messages = failureMessages { project.tasks.getByName("consumeAppsFlyerSecurityPaidRelease").execute() }

        assertTrue(COULD_NOT_GENERATE_AAR_FILE in messages, messages.toString())
    }

    companion object {
        private lateinit var server: SdkServerStandIn

        @BeforeAll
        @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port, and endpoint reports the one chosen.
            server = SdkServerStandIn(0, "token")
            System.setProperty(ENDPOINT_PROPERTY, server.endpoint)
        }

        @AfterAll
        @JvmStatic
        fun stopServer() {
            server.close()
            System.clearProperty(ENDPOINT_PROPERTY)
        }
    }
}
