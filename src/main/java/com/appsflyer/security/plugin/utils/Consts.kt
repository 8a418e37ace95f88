/*
 * Shared constants for the plugin: the server endpoint and its override property, plugin ids,
 * error and log texts, dependency name prefixes, and String.format patterns for task,
 * configuration and file names. Each pattern's %s and %d slots must match, in order and type, the
 * arguments it is formatted with.
 */
package com.appsflyer.security.plugin.utils

const val APPSFLYER_HQ_BASE_ENDPOINT = "https://hq1.appsflyer.com/api/security-sdk/v1.0/app/"
/**
 * The JVM system property that points the plugin at another server than [APPSFLYER_HQ_BASE_ENDPOINT].
 */
const val ENDPOINT_PROPERTY = "appsflyer.security.endpoint"

const val APPSFLYER_PLUGIN_NAME = "appsFlyerSecurityPlugin"
const val APPLICATION_PLUGIN_NAME = "com.android.application"
/**
 * Built at compile time, so the message always names APPLICATION_PLUGIN_NAME.
 */
const val MISSING_APPLICATION_PLUGIN_ERR = "'$APPLICATION_PLUGIN_NAME' plugin is required"

const val MIN_GRADLE_VERSION = "7.0"
const val GRADLE_VERSION_ERR = "Android Gradle Plugin version $MIN_GRADLE_VERSION or newer is required"

const val MISSING_CERTIFICATE_HASHES =
    "Missing Certificate Hashes, Please make sure to set this values in the plugin configuration block"
const val COULD_NOT_GENERATE_AAR_FILE = "Could not generate AAR file"
const val CONSUMING_AAR_LOG = "%s consumes %s"

/**
 * Used with startsWith, so the prod prefix also matches names that begin with the beta prefix.
 */
const val APPSFLYER_BETA_DEPENDENCY = "af-android-sdk-beta"
const val APPSFLYER_PROD_DEPENDENCY = "af-android-sdk"
const val APPSFLYER_GROUP = "com.appsflyer"

const val SDK_ALREADY_AVAILABLE_LOG = "AppsFlyer Security SDK for this version already presented in the build directory"
const val OK = "OK"
/**
 * Takes two integers, then a status string; 3, 60 and a status give a line starting "[3/60]
 * Building in progress".
 */
const val BUILDING_IN_PROGRESS_LOG = "[%d/%d] Building in progress, will check again in 10 sec\n\tCurrent Status: %s"
const val MAX_RETRIES_EXCEEDED_ERR = "Max retries exceeded"
const val FOUND_VERSION_LOG = "found version: %s"
const val CHECKING_DEPENDENCY_LOG = "checking dependency: %s"

const val FAILED_TO_GENERATE_ERR = "Failed to generate AppsFlyer Security SDK:\n\tmessage: %s\n\terror: %s"
/**
 * Downloader fills it with the build status and the server's error text.
 */
const val GET_STATUS_ERR = "Failed to generate AppsFlyer Security SDK:\n\tstatus: %s\n\terror: %s"
const val FAILED_TO_DOWNLOAD_ERR = "Failed to download AppsFlyer Security SDK: %s"

/**
 * Relative to the project directory; baseAarPath appends the application id with dots replaced by
 * underscores.
 */
const val BASE_AAR_PATH = "build/generated/appsflyer/aar/"

/**
 * %s is the application id with its channel, for example "downloadAppsFlyerSecuritycom.example.app-amazon".
 */
const val DOWNLOAD_TASK_PREFIX = "downloadAppsFlyerSecurity%s"
const val CONSUME_TASK_PREFIX = "consumeAppsFlyerSecurity%s"
/**
 * Filled with a capitalized variant name, so Release gives assembleRelease.
 */
const val ASSEMBLE_TASK_PREFIX = "assemble%s"
const val BUNDLE_TASK_PREFIX = "bundle%s"
const val PROCESS_MANIFEST_TASK_PREFIX = "process%sManifest"
const val COLLECT_DEPENDENCIES_TASK_PREFIX = "collect%sDependencies"
/**
 * A variant name such as release gives releaseImplementation.
 */
const val IMPLEMENTATION_PREFIX = "%sImplementation"
/**
 * com.example.app with channel amazon gives af-security-com.example.appamazon.aar; with no channel
 * the second slot is empty, giving af-security-com.example.app.aar.
 */
const val AAR_BASE_NAME = "af-security-%s%s.aar"

/**
 * Prefix and suffix for File.createTempFile, which puts a generated part between them.
 */
const val TEMP_AAR_FILE_NAME = "tempSecuritySDK"
const val AAR_FILE_EXT = ".aar"

const val BODY_FAILED_DECODING = "<body failed decoding>"

/**
 * MAX_RETRIES times DELAY_MILLIS is 600,000 ms.
 */
const val MAX_RETRIES = 60
const val DELAY_MILLIS = 10_000L
