/*
 * Turns a variant and its flavor config into the task and configuration names the plugin refers
 * to. Each name is filled into a format template once, at construction, so every field is a plain
 * precomputed string.
 */
package com.appsflyer.security.plugin

import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.ComponentIdentity
import com.appsflyer.security.plugin.utils.ASSEMBLE_TASK_PREFIX
import com.appsflyer.security.plugin.utils.BUNDLE_TASK_PREFIX
import com.appsflyer.security.plugin.utils.COLLECT_DEPENDENCIES_TASK_PREFIX
import com.appsflyer.security.plugin.utils.CONSUME_TASK_PREFIX
import com.appsflyer.security.plugin.utils.DOWNLOAD_TASK_PREFIX
import com.appsflyer.security.plugin.utils.IMPLEMENTATION_PREFIX
import com.appsflyer.security.plugin.utils.PROCESS_MANIFEST_TASK_PREFIX
import com.appsflyer.security.plugin.utils.capitalizeName

class TaskNames(variant: ComponentIdentity, flavorConfig: FlavorConfig) {
    /**
     * This only works for application variants: the cast throws for any other component, and get()
     * resolves the applicationId eagerly. The channel is appended directly, so id com.x with
     * channel beta is formatted as com.xbeta.
     */
    val downloadTaskName: String =
        String.format(DOWNLOAD_TASK_PREFIX, (variant as ApplicationVariant).applicationId.get() + flavorConfig.channel)
    /**
     * Uses the raw variant name, whereas the task names below use its capitalizeName form.
     */
    val implementation: String = String.format(IMPLEMENTATION_PREFIX, variant.name)
    val consumeTaskName: String = String.format(CONSUME_TASK_PREFIX, variant.capitalizeName)
    val assembleTaskName: String = String.format(ASSEMBLE_TASK_PREFIX, variant.capitalizeName)
    val bundleTaskName: String = String.format(BUNDLE_TASK_PREFIX, variant.capitalizeName)
    val processManifest: String = String.format(PROCESS_MANIFEST_TASK_PREFIX, variant.capitalizeName)
    val collectDependencies: String = String.format(COLLECT_DEPENDENCIES_TASK_PREFIX, variant.capitalizeName)
}
