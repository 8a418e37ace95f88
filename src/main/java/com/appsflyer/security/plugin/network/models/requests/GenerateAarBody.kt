package com.appsflyer.security.plugin.network.models.requests

import kotlinx.serialization.Serializable

/**
 * The JSON body that asks the server to generate the security SDK AAR for these certificate hashes.
 */
@Serializable
data class GenerateAarBody(val certificateHashes: List<String>)
