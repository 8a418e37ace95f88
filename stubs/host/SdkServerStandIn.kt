/*
 * Small working stand-in for the security SDK server (APPSFLYER_HQ_BASE_ENDPOINT), which cannot be
 * reached from here. On the JDK's own HTTP server it serves the resources of
 * network/resources/AppId.kt under the endpoint's path, for one bearer token: generate-aar builds an
 * AAR on a thread of its own, current-build-status reports that build, download-aar answers the AAR.
 */
package stubs

import com.appsflyer.security.plugin.network.models.requests.GenerateAarBody
import com.appsflyer.security.plugin.network.models.responses.CurrentBuildResponse
import com.appsflyer.security.plugin.network.models.responses.Status
import com.appsflyer.security.plugin.utils.APPSFLYER_HQ_BASE_ENDPOINT
import com.appsflyer.security.plugin.utils.ENDPOINT_PROPERTY
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.concurrent.thread

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SdkServerStandIn(port: Int, private val token: String) : AutoCloseable {
    private val basePath = URI(APPSFLYER_HQ_BASE_ENDPOINT).path
    private val builds = ConcurrentHashMap<String, CurrentBuildResponse>()
    private val aars = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext(basePath) { exchange -> exchange.use { handle(it) } }
        start()
    }

    /**
     * The value of [ENDPOINT_PROPERTY] that points the plugin at this server.
     */
    val endpoint: String = "http://${server.address.hostString}:${server.address.port}$basePath"

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            exchange.responseHeaders.add("WWW-Authenticate", "Bearer")
            return exchange.respond(401, ByteArray(0))
        }
        val (appId, resource) = exchange.requestURI.rawPath.removePrefix(basePath).split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        val build = listOf(appId, query["app_version"].orEmpty(), query["sdk_version"].orEmpty())
        val key = build.joinToString("/")
        when (resource) {
            "generate-aar" -> {
                val hashes = Json.decodeFromString<GenerateAarBody>(exchange.requestBody.readBytes().decodeToString()).certificateHashes
                aars.remove(key)
                if (hashes.isEmpty()) {
                    builds[key] = CurrentBuildResponse(Status.FAILED, "No certificate hash was given")
                } else {
                    builds[key] = CurrentBuildResponse(Status.IN_PROGRESS)
                    thread {
                        aars[key] = buildAar(build, hashes)
                        builds[key] = CurrentBuildResponse(Status.DONE)
                    }
                }
                exchange.respond(200, ByteArray(0))
            }
            "current-build-status" -> builds[key]?.let {
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.respond(200, Json.encodeToString(it).toByteArray())
            } ?: exchange.respond(404, ByteArray(0))
            "download-aar" -> aars[key]?.let { exchange.respond(200, it) } ?: exchange.respond(404, ByteArray(0))
            else -> exchange.respond(404, ByteArray(0))
        }
    }

    private fun buildAar(build: List<String>, hashes: List<String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"com.appsflyer.security\" />\n".toByteArray())
            zip.putNextEntry(ZipEntry("security-sdk.properties"))
            val (appId, appVersion, sdkVersion) = build
            zip.write("applicationId=$appId\nappVersion=$appVersion\nsdkVersion=$sdkVersion\ncertificateHashes=${hashes.joinToString(",")}\n".toByteArray())
        }
        return bytes.toByteArray()
    }

    private fun HttpExchange.respond(code: Int, body: ByteArray) {
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }

    override fun close() = server.stop(0)
}

/**
 * Arguments: the port and the one bearer token that the stand-in accepts.
 */
fun main(args: Array<String>) {
    val server = SdkServerStandIn(args[0].toInt(), args[1])
    println("Serving; point the plugin at it with -D$ENDPOINT_PROPERTY=${server.endpoint}")
}
