/*
 * Extension helpers that derive per-variant values for the download task: the version name, AAR
 * directory and file name. They also capitalize component names for building task names and move a
 * file into place, with an option to overwrite.
 */
package com.appsflyer.security.plugin.utils

import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.ComponentIdentity
import com.appsflyer.security.plugin.FlavorConfig

import java.io.File
import java.io.IOException
import java.util.Locale

val ApplicationVariant.versionName: String
    get() = outputs.firstNotNullOf { it.versionName.orNull }
val ApplicationVariant.baseAarPath: String
    get() = BASE_AAR_PATH + applicationId.get().replace(".", "_")

fun ApplicationVariant.getAarFileName(flavorConfig: FlavorConfig?): String =
    String.format(AAR_BASE_NAME, applicationId.get(), flavorConfig?.channel ?: "")

val ComponentIdentity.capitalizeName: String
    get() = this.name.replaceFirstChar {
        // release becomes Release; a name already starting with a capital is returned unchanged.
        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
    }

fun File.moveTo(destination: File, overwrite: Boolean = false): Boolean {
    // Missing parent directories are created first, and an IOException is thrown if that fails.
    if (!destination.parentFile.exists() && !destination.parentFile.mkdirs()) {
        throw IOException("Unable to create directory: ${destination.parentFile}")
    }

    if (destination.exists()) {
        // Without overwrite, an existing destination is left untouched and false is returned.
        if (!overwrite) {
            return false
        }
        val deleted = destination.delete()
        if (!deleted) {
            throw IOException("Failed to delete existing file: $destination")
        }
    }

    // Falls back to copy and delete when a rename is not possible, e.g. across file systems
    return renameTo(destination) || (copyTo(destination, overwrite).exists() && delete())
}
