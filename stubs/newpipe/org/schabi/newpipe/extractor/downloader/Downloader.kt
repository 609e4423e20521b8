/*
 * STAND-IN for NewPipe Extractor (not served by any registry reachable here): only the classes and
 * members that the app's online/OnlineSource.kt calls, written from those calls. They do their work
 * for real against the YouTube stand-in (stubs/servers/.../YouTubeServer.kt): every request goes
 * through the Downloader handed to NewPipe.init, and its JSON answers are parsed into these types.
 */
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response

    fun get(url: String): Response = execute(Request("GET", url, emptyMap(), null))
}

class Request(val httpMethod: String, val url: String, val headers: Map<String, List<String>>, val dataToSend: ByteArray?)

class Response(
    val responseCode: Int,
    val responseMessage: String,
    val responseHeaders: Map<String, List<String>>,
    val responseBody: String,
    val latestUrl: String,
)
