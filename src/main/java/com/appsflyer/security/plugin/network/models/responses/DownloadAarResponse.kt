package com.appsflyer.security.plugin.network.models.responses

/**
 * [isFileExist] is false when the server holds no AAR yet, and nothing was written.
 */
data class DownloadAarResponse(val isFileExist: Boolean)
