/*
 * Fails the build when the AAR file of the download task given through setProducer is missing, and
 * otherwise only logs which configuration consumes that file; the task copies nothing itself.
 */
package com.appsflyer.security.plugin.tasks

import com.appsflyer.security.plugin.utils.CONSUMING_AAR_LOG
import com.appsflyer.security.plugin.utils.COULD_NOT_GENERATE_AAR_FILE

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Checks that the AAR of its [DownloadAppsFlyerSecuritySDK] producer is in place for the variant's
 * [implementation] configuration.
 */
abstract class ConsumeAppsFlyerSecuritySDK : DefaultTask() {
    @get:Input
    abstract val implementation: Property<String>

    /**
     * Must be set through setProducer before consume runs, or reading it throws as an
     * uninitialized lateinit property.
     */
    private lateinit var producer: DownloadAppsFlyerSecuritySDK

    fun setProducer(producer: DownloadAppsFlyerSecuritySDK) {
        this.producer = producer
    }

    @TaskAction
    fun consume() {
        val aarFile = producer.getOutputFile()

        if (!aarFile.exists()) {
            throw GradleException(COULD_NOT_GENERATE_AAR_FILE)
        }
        logger.lifecycle(String.format(CONSUMING_AAR_LOG, implementation.get(), aarFile.path))
    }
}
