package com.appsflyer.security.plugin.network.models.responses

import kotlinx.serialization.Serializable

/**
 * The server's answer on the AAR build it runs; [error] tells why a [Status.FAILED] build failed.
 */
@Serializable
data class CurrentBuildResponse(val status: Status, val error: String? = null)
