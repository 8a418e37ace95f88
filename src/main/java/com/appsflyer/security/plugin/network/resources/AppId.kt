package com.appsflyer.security.plugin.network.resources

import kotlinx.serialization.Serializable
import org.gradle.internal.impldep.com.google.gson.annotations.SerializedName

/**
 * Ktor sends app_version and sdk_version as query parameters named after the properties, since the
 * path lacks them; renaming either changes the request.
 */
@Serializable
@io.ktor.resources.Resource("/{clientAppId}")
class AppId(
    val clientAppId: String,
    @SerializedName("app_version")
    val app_version: String,
    @SerializedName("sdk_version")
    val sdk_version: String
) {
    /**
     * The parent property prefixes the AppId path, giving "/{clientAppId}/generate-aar".
     */
    @Serializable
    @io.ktor.resources.Resource("/generate-aar")
    class GenerateAar(val parent: AppId) {
        constructor(appId: String, appVersion: String, sdkVersion: String) :
            this(AppId(appId, appVersion, sdkVersion))
    }

    @Serializable
    @io.ktor.resources.Resource("/current-build-status")
    class CurrentBuildStatus(val parent: AppId) {
        constructor(appId: String, appVersion: String, sdkVersion: String) :
            this(AppId(appId, appVersion, sdkVersion))
    }

    @Serializable
    @io.ktor.resources.Resource("/download-aar")
    class DownloadAar(val parent: AppId) {
        constructor(appId: String, appVersion: String, sdkVersion: String) :
            this(AppId(appId, appVersion, sdkVersion))
    }
}
