package com.appsflyer.security.plugin

import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project

public open class AppsFlyerSecurityPluginExtension(project: Project) {
    /**
     * Configure the [FlavorConfig]s of the [AppsFlyerSecurityPlugin].
     */
    public val flavorConfigs: NamedDomainObjectContainer<FlavorConfig> = project.container(FlavorConfig::class.java)

    /**
     * Get the default [FlavorConfig] of the [AppsFlyerSecurityPlugin].
     *
     * Used when no flavor config matches the variant's name, flavor name or build type.
     *
     * ````kotlin
     * appsFlyerSecurityPlugin {
     *     defaultConfig {
     *         authToken = "my_auth_token"
     *         certificateHashes = listOf("hash1", "hash2")
     *         channel = "my_channel"
     *     }
     * }
     * ````
     */
    public var defaultConfig: FlavorConfig = FlavorConfig("default")

    /**
     * Configures the existing default instance in place rather than replacing it.
     */
    public fun defaultConfig(configure: Action<FlavorConfig>) {
        configure.execute(defaultConfig)
    }

    /**
     * Entries are created by name, and each name is matched against a variant name, flavor name or
     * build type.
     */
    public fun flavorConfigs(action: Action<in NamedDomainObjectContainer<FlavorConfig>>) {
        action.execute(flavorConfigs)
    }
}
