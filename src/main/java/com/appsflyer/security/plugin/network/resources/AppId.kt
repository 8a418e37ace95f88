/*
 * Defines typed Ktor resource routes under one client app id; each nested class appends its own
 * segment to its parent's path, so GenerateAar for app id "x" resolves to /x/generate-aar.
 */
package com.appsflyer.security.plugin.network.resources

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ktor sends appVersion and sdkVersion as the query parameters named by their [SerialName]s, since
 * the path lacks them.
 */
@Serializable
@io.ktor.resources.Resource("/{clientAppId}")
class AppId(
    val clientAppId: String,
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("sdk_version")
    val sdkVersion: String
) {
    /**
     * Its AppId-typed property nests this path under /{clientAppId}.
     */
    @Serializable
    @io.ktor.resources.Resource("/generate-aar")
    class GenerateAar(val parent: AppId) {
        /**
         * Builds the parent from the three raw values.
         */
        constructor(appId: String, appVersion: String, sdkVersion: String) :
            this(AppId(appId, appVersion, sdkVersion))
    }

    @Serializable
    @io.ktor.resources.Resource("/current-build-status")
    class CurrentBuildStatus(val parent: AppId) {
        /**
         * Same shortcut as GenerateAar.
         */
        constructor(appId: String, appVersion: String, sdkVersion: String) :
            this(AppId(appId, appVersion, sdkVersion))
    }

    @Serializable
    @io.ktor.resources.Resource("/download-aar")
    class DownloadAar(val parent: AppId) {
        /**
         * Same shortcut as GenerateAar.
         */
        constructor(appId: String, appVersion: String, sdkVersion: String) :
            this(AppId(appId, appVersion, sdkVersion))
    }
}
