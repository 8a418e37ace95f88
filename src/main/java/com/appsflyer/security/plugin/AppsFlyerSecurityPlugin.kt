/*
 * Wires a remote SDK download into Android application builds. apply creates the extension, fails
 * unless the Android application plugin is already applied and Gradle meets a minimum version,
 * then registers a per-variant callback. For each variant the callback picks a FlavorConfig and
 * registers a download task. It adds that task's output file to the variant's implementation
 * configuration and registers a consume task that depends on the download. After project
 * evaluation, the variant's assemble, bundle, manifest and dependency-collection tasks are made to
 * depend on both. Every download task shares this plugin's coroutine scope.
 */
package com.appsflyer.security.plugin

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.Variant
import com.android.build.gradle.api.AndroidBasePlugin
import com.appsflyer.security.plugin.tasks.ConsumeAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.tasks.DownloadAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.utils.APPLICATION_PLUGIN_NAME
import com.appsflyer.security.plugin.utils.APPSFLYER_PLUGIN_NAME
import com.appsflyer.security.plugin.utils.GRADLE_VERSION_ERR
import com.appsflyer.security.plugin.utils.MIN_GRADLE_VERSION
import com.appsflyer.security.plugin.utils.MISSING_APPLICATION_PLUGIN_ERR
import com.appsflyer.security.plugin.utils.MISSING_CERTIFICATE_HASHES
import com.appsflyer.security.plugin.utils.getAarFileName
import com.appsflyer.security.plugin.utils.baseAarPath
import com.appsflyer.security.plugin.utils.versionName
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskContainer
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.register
import org.gradle.kotlin.dsl.withType
import org.gradle.util.GradleVersion

/**
 * The Gradle plugin that adds the AppsFlyer Security SDK to the project.
 */
public class AppsFlyerSecurityPlugin : Plugin<Project> {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others in the shared
     * scope.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Handed to every download task this plugin registers, so their coroutines run on the IO
     * dispatcher under one job.
     */
    internal val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

    override fun apply(project: Project) {
        val pluginExtension = project.extensions.create<AppsFlyerSecurityPluginExtension>(APPSFLYER_PLUGIN_NAME)

        // Checked at apply time, so this plugin must be applied after the Android application
        // plugin or the build fails here.
        verifyAndroidApplicationPluginApplied(project)
        verifyGradleVersion()

        // configureEach runs for Android plugins already applied and for any applied later.
        project.plugins.withType<AndroidBasePlugin>().configureEach {
            project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants(
                callback = androidConfigurer(
                    plugin = this@AppsFlyerSecurityPlugin,
                    pluginExtension = pluginExtension,
                    tasksProject = project,
                    dependencyProject = project
                )
            )
        }
    }

    private fun getFlavorConfig(extension: AppsFlyerSecurityPluginExtension, variant: Variant): FlavorConfig {
        // For variant freeDebug with flavor free and build type debug, a config named freeDebug,
        // free or debug matches. The first match in the container's iteration wins; with no match,
        // defaultConfig is used.
        val variantNames = setOf(variant.name, variant.flavorName, variant.buildType)
        return extension.flavorConfigs.firstOrNull {
            it.name in variantNames
        } ?: extension.defaultConfig
    }

    private fun registerConsumeTask(
        taskNames: TaskNames,
        tasks: TaskContainer,
        downloadTask: DownloadAppsFlyerSecuritySDK
    ): ConsumeAppsFlyerSecuritySDK {
        // Calling get() creates the task now, so the caller can read its output file immediately.
        return tasks.register<ConsumeAppsFlyerSecuritySDK>(taskNames.consumeTaskName) {
            dependsOn(downloadTask)
            setProducer(downloadTask)
            implementation.set(taskNames.implementation)
        }.get()
    }

    private fun registerDownloadTask(
        taskNames: TaskNames,
        tasks: TaskContainer,
        variant: ApplicationVariant,
        flavorConfig: FlavorConfig
    ): DownloadAppsFlyerSecuritySDK {
        // An existing download task of the same name is reused, and its original configuration is
        // kept.
        return tasks.findByName(taskNames.downloadTaskName) as? DownloadAppsFlyerSecuritySDK ?: tasks.register<DownloadAppsFlyerSecuritySDK>(
            name = taskNames.downloadTaskName
        ) {
            // The channel getter adds the suffix: com.example with channel amazon gives
            // com.example-amazon, while blank or googleplay leaves com.example.
            applicationId.set(variant.applicationId.get() + flavorConfig.channel)
            authToken.set(flavorConfig.authToken)
            versionName.set(variant.versionName)
            baseAarPath.set(variant.baseAarPath)
            (flavorConfig.certificateHashes ?: throw GradleException(MISSING_CERTIFICATE_HASHES)).also {
                certificateHashes.set(it)
            }
            aarFileName.set(variant.getAarFileName(flavorConfig))
            coroutineScope = scope
        }.get()
    }

    private fun afterEvaluate(taskNames: TaskNames, project: Project, downloadTask: DownloadAppsFlyerSecuritySDK, consumeTask: ConsumeAppsFlyerSecuritySDK) {
        // Deferred because the named build tasks may not exist yet when the variant callback runs;
        // names that are never found are skipped.
        project.afterEvaluate {
            val tasksToChange = listOf(
                taskNames.assembleTaskName,
                taskNames.bundleTaskName,
                taskNames.processManifest,
                taskNames.collectDependencies
            )

            tasksToChange.forEach {
                tasks.findByName(it)?.dependsOn(downloadTask)
                tasks.findByName(it)?.dependsOn(consumeTask)
            }
        }
    }

    private fun verifyAndroidApplicationPluginApplied(project: Project) {
        if (!project.plugins.hasPlugin(APPLICATION_PLUGIN_NAME)) {
            throw GradleException(MISSING_APPLICATION_PLUGIN_ERR)
        }
    }

    private fun verifyGradleVersion() {
        val currentVersion: GradleVersion = GradleVersion.current()
        val minimalVersion: GradleVersion = GradleVersion.version(MIN_GRADLE_VERSION)
        // GradleVersion compares versions numerically, not as strings.
        val isSupported: Boolean = currentVersion >= minimalVersion

        if (!isSupported) {
            throw GradleException(GRADLE_VERSION_ERR)
        }
    }

    /**
     * The cast to ApplicationVariant assumes only application variants arrive. The download task
     * is registered before its output path is added as a dependency, because that path comes from
     * the task.
     */
    private fun androidConfigurer(
        plugin: AppsFlyerSecurityPlugin,
        pluginExtension: AppsFlyerSecurityPluginExtension,
        tasksProject: Project,
        dependencyProject: Project,
    ): (Variant) -> Unit = { variant ->
        val flavorConfig = plugin.getFlavorConfig(pluginExtension, variant)
        val taskNames = TaskNames(variant, flavorConfig)
        val tasks = tasksProject.tasks

        // Register the download and consume tasks.
        val downloadTask = plugin.registerDownloadTask(taskNames, tasks, variant as ApplicationVariant, flavorConfig)
        dependencyProject.dependencies.add(taskNames.implementation, dependencyProject.files(downloadTask.getOutputFile().path))
        val consumeTask = plugin.registerConsumeTask(taskNames, tasks, downloadTask)
        plugin.afterEvaluate(taskNames, dependencyProject, downloadTask, consumeTask)
    }
}
