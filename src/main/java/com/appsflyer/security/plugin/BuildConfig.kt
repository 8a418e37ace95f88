/*
 * Holds fixed build metadata for the plugin as compile-time constants.
 */
package com.appsflyer.security.plugin

internal object BuildConfig {
    const val VERSION_NAME = "0.2.2"
    const val BUILD_TIME = "2024-04-30T16:43:18.227246"
}
