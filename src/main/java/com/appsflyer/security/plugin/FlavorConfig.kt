package com.appsflyer.security.plugin

/**
 * Configure flavors of the [AppsFlyerSecurityPlugin].
 *
 * ```
 * appsFlyerSecurityPlugin {
 *     defaultConfig {
 *         authToken = "my_auth_token"
 *         certificateHashes = listOf("hash1", "hash2")
 *         channel = "my_channel"
 *     }
 * }
 * ```
 *
 */
public class FlavorConfig(public val name: String) {
    /**
     * Your AppsFlyer Security Auth Token.
     */
    public var authToken: String = ""

    /**
     * Certificate hashes of the app. Required by the download task.
     */
    public var certificateHashes: List<String>? = null

    /**
     * The channel the app is distributed on.
     *
     * OPTIONAL. When blank, or one of [IGNORABLE_CHANNELS], `getChannel` returns an empty string,
     * otherwise the channel prefixed with '-'.
     */
    public var channel: String = ""
        get() {
            // "" and "googleplay" give "", while "amazon" gives "-amazon". The list check is
            // case-sensitive, so "GooglePlay" is still appended.
            return if (field.isNullOrBlank() || IGNORABLE_CHANNELS.contains(field)) {
                ""
            } else "-$field"
        }

    private companion object {
        /**
         * Channels that are not appended by [channel].
         */
        @Deprecated(
            message = "Channels in this list are not appended to the application id"
        )
        /**
         * These exact lowercase values leave the application id without a channel suffix.
         */
        private val IGNORABLE_CHANNELS = listOf("googleplay", "playstore", "googleplaystore")
    }
}
