/*
 * Builds the OkHttp-backed Ktor client used to download resources, with JSON bodies, typed
 * resource routes, a fixed bearer token and a base URL that a system property can override. Any
 * failed call is logged through logPrint and turned into a GradleException by the two extension
 * functions, so errors stop the build.
 */
package com.appsflyer.security.plugin.network

import com.appsflyer.security.plugin.utils.APPSFLYER_HQ_BASE_ENDPOINT
import com.appsflyer.security.plugin.utils.ENDPOINT_PROPERTY

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json

import org.gradle.api.GradleException

fun createHttpClient(
    bearerToken: String,
    followRedirects: Boolean = false,
    logPrint: (String) -> Unit,
): HttpClient {
    return HttpClient(OkHttp) {
        this.followRedirects = followRedirects
        // Makes non-2xx responses throw ResponseException, which the validator below catches;
        // without this, error statuses would return normally.
        expectSuccess = true

        install(Resources)

        install(ContentNegotiation) {
            json()
        }
        install(Auth) {
            bearer {
                // The token stays fixed for the client's lifetime, and the refresh token is empty.
                loadTokens { BearerTokens(bearerToken, "") }
            }
        }

        // Failed responses are logged and rethrown as Gradle build failures
        HttpResponseValidator {
            // ResponseException covers HTTP status failures; anything else, such as I/O errors or
            // timeouts, takes the unexpected path.
            handleResponseExceptionWithRequest { exception, _ ->
                when (exception) {
                    is ResponseException -> exception.logAndThrow(logPrint)
                    else -> exception.logAndThrowUnexpected(logPrint)
                }
            }
        }

        defaultRequest {
            // The property is read once, when the client is built; if it is not set, requests go
            // to the default endpoint.
            url(System.getProperty(ENDPOINT_PROPERTY, APPSFLYER_HQ_BASE_ENDPOINT))
        }

        // Installed with default settings; no timeout values are set here.
        install(HttpTimeout)

        install(DefaultRequest) {
            header(HttpHeaders.ContentType, ContentType.Application.Json)
            accept(ContentType.Application.Json)
        }
    }
}

fun ResponseException.logAndThrow(logPrint: (String) -> Unit) {
    // The message is logged before the throw so the reason reaches the output; a null message
    // prints as "Reason: null".
    val msg = "Failed to download Resources.\n\t* Reason: %s".format(message)
    logPrint(msg)
    throw GradleException(msg, this)
}

fun Throwable.logAndThrowUnexpected(logPrint: (String) -> Unit) {
    val msg = "Unexpected Exception - Failed to download Resources.\n\t* Reason: %s".format(message)
    logPrint(msg)
    throw GradleException(msg, this)
}
