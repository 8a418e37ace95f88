/*
 * Gradle task that puts the security SDK AAR at a path inside the project, fetching it only when
 * that file is absent. The action checks the output file and requires certificate hashes. It then
 * passes the token, hashes, application id, version name, the app's SDK dependency version and a
 * coroutine scope to Downloader, whose temp file is moved over the output. All properties must be
 * set before the action runs, and coroutineScope is read only when a download happens.
 */
package com.appsflyer.security.plugin.tasks

import com.appsflyer.security.plugin.tasks.impl.Downloader
import com.appsflyer.security.plugin.utils.APPSFLYER_BETA_DEPENDENCY
import com.appsflyer.security.plugin.utils.APPSFLYER_PROD_DEPENDENCY
import com.appsflyer.security.plugin.utils.CHECKING_DEPENDENCY_LOG
import com.appsflyer.security.plugin.utils.FOUND_VERSION_LOG
import com.appsflyer.security.plugin.utils.MISSING_CERTIFICATE_HASHES
import com.appsflyer.security.plugin.utils.SDK_ALREADY_AVAILABLE_LOG
import com.appsflyer.security.plugin.utils.moveTo

import java.io.File

import kotlinx.coroutines.CoroutineScope

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class DownloadAppsFlyerSecuritySDK : DefaultTask() {
    @get:Input
    abstract val authToken: Property<String>

    @get:Input
    abstract val baseAarPath: Property<String>

    @get:Input
    abstract val aarFileName: Property<String>

    @get:Input
    abstract val applicationId: Property<String>

    @get:Input
    abstract val versionName: Property<String>

    @get:Input
    abstract val certificateHashes: ListProperty<String>

    @Internal
    lateinit var coroutineScope: CoroutineScope

    @OutputFile
    fun getOutputFile() = File(libDir, aarFileName.get())

    private val libDir: File
        get() = File(project.projectDir, baseAarPath.get()).apply {
            if (!this.exists()) {
                mkdirs()
            }
        }

    @TaskAction
    fun download() {
        val targetFile = getOutputFile()

        // An existing file is kept as it is, even when inputs changed; this action never replaces
        // it.
        if (targetFile.exists()) {
            logger.lifecycle(SDK_ALREADY_AVAILABLE_LOG)
            return
        }

        // Only an unset property fails here; an empty list is passed on to the server request.
        val certificateHashes = this.certificateHashes.orNull
            ?: throw GradleException(MISSING_CERTIFICATE_HASHES)

        downloadSecuritySdkFile(certificateHashes)
    }

    private fun downloadSecuritySdkFile(certificateHashes: List<String>) {
        val tempFile =
            Downloader(
                authToken.get(),
                certificateHashes,
                logger,
                applicationId.get(),
                versionName.get(),
                appsFlyerSdkVersion,
                coroutineScope,
            ).downloadSecuritySdk()

        // Overwrite is on, so any file now at the target is deleted before the move.
        tempFile.moveTo(getOutputFile(), true)
    }

    /**
     * Scans the dependencies of the project's configurations for a name starting with either SDK
     * prefix and takes the matching dependency's version, or an empty string when none matches or
     * the match has no version.
     */
    private val appsFlyerSdkVersion: String
        get() {
            var version: String? = null

            // Stops looking once an AppsFlyer SDK dependency has supplied a version
            fun findVersion(configuration: Configuration) {
                if (version == null) {
                    configuration.allDependencies.forEach {
                        logger.debug(String.format(CHECKING_DEPENDENCY_LOG, it.name))
                        if (it.name.startsWith(APPSFLYER_BETA_DEPENDENCY) || it.name.startsWith(APPSFLYER_PROD_DEPENDENCY)) {
                            version = it.version
                            // This return leaves findVersion only, ending the scan of this
                            // configuration; the version check stops later configurations from
                            // overwriting it.
                            return
                        }
                    }
                }
            }

            project.configurations.all { findVersion(this) }
            logger.debug(String.format(FOUND_VERSION_LOG, version))

            return version.orEmpty()
        }
}
