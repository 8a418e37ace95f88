package com.appsflyer.security.plugin

import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.ComponentIdentity
import com.appsflyer.security.plugin.utils.capitalizeName

class TaskNames(variant: ComponentIdentity, flavorConfig: FlavorConfig) {
    val downloadTaskName: String =
        String.format("downloadAppsFlyerSecurity%s", (variant as ApplicationVariant).applicationId.get() + flavorConfig.channel)
    val implementation: String = String.format("%sImplementation", variant.name)
    val consumeTaskName: String = String.format("consumeAppsFlyerSecurity%s", variant.capitalizeName)
    val assembleTaskName: String = String.format("assemble%s", variant.capitalizeName)
    val bundleTaskName: String = String.format("bundle%s", variant.capitalizeName)
    val processManifest: String = String.format("process%sManifest", variant.capitalizeName)
    val collectDependencies: String = String.format("collect%sDependencies", variant.capitalizeName)
}
