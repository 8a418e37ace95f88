/*
 * Server build states; getBuildStatus polls again only on IN_PROGRESS.
 */
package com.appsflyer.security.plugin.network.models.responses

import kotlinx.serialization.Serializable

@Serializable
enum class Status {
    IN_PROGRESS,
    DONE,
    FAILED,
}
