/*
 * Builds Groovy build scripts for the tests, then writes and evaluates them in a temp project.
 * Also runs a task's actions without its dependencies, and gathers the messages of a thrown
 * failure's cause chain.
 */
package com.appsflyer.security.plugin

import java.io.File

import org.gradle.api.Project
import org.gradle.api.Task
import org.junit.jupiter.api.assertThrows

import stubs.evaluatedProject

/**
 * An Android application build with the variants paidRelease, whose flavor config `paid` has its
 * own hashes and channel, and freeDebug, which falls back on `defaultConfig`.
 */
fun androidBuild(
    applicationId: String = "com.example.app",
    authToken: String = "token",
    paidHashes: String = "['hash3']",
    defaultHashes: String = "certificateHashes = ['hash1', 'hash2']",
) = """
    apply plugin: 'com.android.application'
    apply plugin: 'com.appsflyer.security.plugin'
    androidStandIn {
        applicationId = '$applicationId'
        versionName = '1.0'
        variant 'paidRelease', 'paid', 'release'
        variant 'freeDebug', 'free', 'debug'
    }
    dependencies { implementation 'com.appsflyer:af-android-sdk:6.14.0' }
    appsFlyerSecurityPlugin {
        defaultConfig { authToken = '$authToken'; $defaultHashes }
        flavorConfigs {
            paid { authToken = '$authToken'; certificateHashes = $paidHashes; channel = 'amazon' }
        }
    }
"""

/**
 * Overwrites build.gradle in dir, so a second call replaces the first script.
 */
fun evaluate(dir: File, script: String): Project {
    File(dir, "build.gradle").writeText(script)
    return evaluatedProject(dir)
}

/**
 * Runs only the task's own actions, in order, and none of the tasks it depends on, so callers must
 * run producers first.
 */
fun Task.execute() = actions.forEach { it.execute(this) }

/**
 * Fails the test if block throws nothing; messages run from the outer exception inward, with null
 * ones dropped.
 */
fun failureMessages(block: () -> Unit): List<String> =
    generateSequence(assertThrows<Throwable>(block)) { it.cause }.mapNotNull { it.message }.toList()
