package com.appsflyer.security.plugin

import com.appsflyer.security.plugin.tasks.ConsumeAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.tasks.DownloadAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.utils.MISSING_APPLICATION_PLUGIN_ERR
import com.appsflyer.security.plugin.utils.MISSING_CERTIFICATE_HASHES

import java.io.File

import org.gradle.api.artifacts.FileCollectionDependency
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppsFlyerSecurityPluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `applying the plugin without the Android application plugin fails with its message`() {
        val messages = failureMessages { evaluate(dir, "apply plugin: 'com.appsflyer.security.plugin'") }

        assertTrue(MISSING_APPLICATION_PLUGIN_ERR in messages, messages.toString())
    }

    @Test
    fun `each variant gets the tasks and the AAR dependency of its flavor config`() {
        val project = evaluate(dir, androidBuild())

        // The test expects PaidRelease to take the paid flavor config, whose channel amazon turns
        // com.example.app into com.example.app-amazon in the task and AAR names, while FreeDebug
        // falls back on defaultConfig with no suffix.
        listOf(
            listOf("PaidRelease", "com.example.app-amazon", "af-security-com.example.app-amazon.aar", listOf("hash3")),
            listOf("FreeDebug", "com.example.app", "af-security-com.example.app.aar", listOf("hash1", "hash2")),
        ).forEach { (variant, applicationId, aarFileName, hashes) ->
            val download = project.tasks.getByName("downloadAppsFlyerSecurity$applicationId") as DownloadAppsFlyerSecuritySDK
            assertEquals(applicationId, download.applicationId.get())
            // Both variants expect one base path, where com.example.app becomes com_example_app.
            assertEquals("build/generated/appsflyer/aar/com_example_app", download.baseAarPath.get())
            assertEquals(aarFileName, download.aarFileName.get())
            assertEquals("1.0", download.versionName.get())
            assertEquals(hashes, download.certificateHashes.get())

            val implementation = project.configurations.getByName(variant.toString().replaceFirstChar { it.lowercase() } + "Implementation")
            val files = implementation.dependencies.filterIsInstance<FileCollectionDependency>().flatMap { it.files }
            assertEquals(listOf(download.getOutputFile()), files)

            val consume = project.tasks.getByName("consumeAppsFlyerSecurity$variant") as ConsumeAppsFlyerSecuritySDK
            val assemble = project.tasks.getByName("assemble$variant")
            // Assemble must depend on both tasks, so the AAR exists before the variant is built.
            assertTrue(assemble.taskDependencies.getDependencies(assemble).containsAll(listOf(download, consume)))
        }
    }

    @Test
    fun `a config without certificate hashes fails the configuration`() {
        val messages = failureMessages { evaluate(dir, androidBuild(defaultHashes = "")) }

        assertTrue(MISSING_CERTIFICATE_HASHES in messages, messages.toString())
    }
}
