/*
 * STAND-IN for YouTube, which this machine can't reach: a small local server on 127.0.0.1 over the
 * catalogue shipped in stubs/youtube (a few items, two playlists, related items). It answers search
 * queries by matching the catalogue, lists playlists, describes each item with its streams, and
 * serves the media and thumbnails, made on first request by ffmpeg (a tone, a test picture, a solid
 * colour), so that ExoPlayer can stream them and yt-dlp (through stubs/yt-dlp) can download them.
 * The NewPipe stand-in (stubs/newpipe) and the yt-dlp plugin find it at http://127.0.0.1:8766.
 */
package com.ixsarix.sonoteca.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer

/**
 * Serves a fixed JSON catalogue over local HTTP: route parses the query string and sends
 * /api/search, /api/playlist and /api/watch to search, card and watch, which build JSON that
 * points at this server's own /media and /thumb URLs. Search strips accents and case through norm
 * and keeps entries whose text holds every query word, so "cafe" matches "Café". On first request,
 * media runs ffmpeg into a temp-folder cache, writing a tmp- file and renaming it once ffmpeg
 * succeeds. Because media is synchronized, two requests cannot build the same file at once. A
 * catalogue entry that lacks a key that s, ids or getValue reads makes that request throw.
 */
class YouTubeServer(port: Int = PORT, catalogue: File = File("stubs/youtube/catalogue.json")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String = "http://127.0.0.1:${server.address.port}"
    private val cache = File(System.getProperty("java.io.tmpdir"), "sonoteca-youtube").apply { mkdirs() }

    private class Entry(val o: JsonObject) {
        fun s(k: String) = o[k]!!.jsonPrimitive.content
        fun ids(k: String) = o[k]!!.jsonArray.map { it.jsonPrimitive.content }
    }

    private val root = Json.parseToJsonElement(catalogue.readText()).jsonObject
    private val items = root["items"]!!.jsonArray.map { Entry(it.jsonObject) }.associateBy { it.s("id") }
    private val playlists = root["playlists"]!!.jsonArray.map { Entry(it.jsonObject) }.associateBy { it.s("id") }

    init {
        server.createContext("/") { ex -> ex.use { route(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = ex.requestURI.path
        when {
            path == "/api/search" -> json(ex, obj("items" to JsonArray(search(q["q"].orEmpty(), q["filter"].orEmpty()))))
            path == "/api/playlist" -> playlists[q["list"]]?.let { p ->
                json(ex, obj("name" to str(p.s("name")), "items" to JsonArray(p.ids("items").map { card(items.getValue(it)) })))
            } ?: send(ex, 404, "{}".toByteArray())
            path == "/api/watch" -> items[q["v"]]?.let { json(ex, watch(it)) } ?: send(ex, 404, "{}".toByteArray())
            path.startsWith("/media/") || path.startsWith("/thumb/") -> {
                val name = path.substringAfterLast('/')
                val id = name.substringBefore('.')
                val e = items[id] ?: playlists[id] ?: return send(ex, 404, ByteArray(0))
                val file = media(e, name) ?: return send(ex, 404, ByteArray(0))
                ex.responseHeaders.add("Content-Type", TYPES.getValue(name.substringAfterLast('.')))
                send(ex, 200, file.readBytes())
            }
            else -> send(ex, 404, ByteArray(0))
        }
    }

    private fun search(query: String, filter: String): List<JsonObject> {
        val words = norm(query).split(' ').filter { it.isNotBlank() }
        fun hit(text: String) = norm(text).let { t -> words.all { it in t } }
        return when (filter) {
            "playlists" -> playlists.values.filter { p -> hit(p.s("name") + " " + p.s("channel")) || p.ids("items").any { hit(items.getValue(it).s("title")) } }
                .map(::card)
            else -> items.values.filter { it.s("kind") == (if (filter == "videos") "video" else "song") && hit(it.s("title") + " " + it.s("channel")) }
                .map(::card)
        }
    }

    /** An item as a result card: a video, or a playlist with its count. */
    private fun card(e: Entry): JsonObject = if (e.o.containsKey("items")) obj(
        "type" to str("playlist"), "id" to str(e.s("id")), "url" to str("https://www.youtube.com/playlist?list=${e.s("id")}"),
        "name" to str(e.s("name")), "uploader" to str(e.s("channel")), "thumbnail" to str("$url/thumb/${e.s("id")}.png"),
        "count" to JsonPrimitive(e.ids("items").size), "duration" to JsonPrimitive(0),
    ) else obj(
        "type" to str("stream"), "id" to str(e.s("id")), "url" to str("https://www.youtube.com/watch?v=${e.s("id")}"),
        "name" to str(e.s("title")), "uploader" to str(e.s("channel")), "thumbnail" to str("$url/thumb/${e.s("id")}.png"),
        "duration" to e.o["duration"]!!, "short" to JsonPrimitive(false),
    )

    private fun watch(e: Entry): JsonObject {
        val id = e.s("id")
        fun video(file: String) = JsonArray(listOf(obj("url" to str("$url/media/$id.$file"), "format" to str("mp4"), "codec" to str("avc1.42c01e"), "height" to JsonPrimitive(240))))
        return obj(
            "title" to str(e.s("title")), "channel" to str(e.s("channel")), "duration" to e.o["duration"]!!,
            "thumbnail" to str("$url/thumb/$id.png"),
            "audio" to JsonArray(listOf(obj("url" to str("$url/media/$id.m4a"), "format" to str("m4a"), "bitrate" to JsonPrimitive(128)))),
            "video" to video("mp4"), "videoOnly" to video("video.mp4"),
            "related" to JsonArray(e.ids("related").map { card(items.getValue(it)) } + e.ids("relatedPlaylists").map { card(playlists.getValue(it)) }),
        )
    }

    /** The media file, made once by ffmpeg: the item's tone, a test picture, or its colour as a thumbnail. */
    @Synchronized
    private fun media(e: Entry, name: String): File? {
        val out = File(cache, name)
        if (out.exists()) return out
        val dur = e.o["duration"]?.jsonPrimitive?.int ?: 1
        val tone = listOf("-f", "lavfi", "-i", "sine=frequency=${e.o["tone"]?.jsonPrimitive?.content ?: 440}:duration=$dur")
        val picture = listOf("-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=$dur")
        val args = when {
            name.endsWith(".png") -> listOf("-f", "lavfi", "-i", "color=c=${e.s("color")}:s=160x120", "-frames:v", "1")
            name.endsWith(".video.mp4") -> picture + listOf("-c:v", "libx264", "-pix_fmt", "yuv420p", "-an")
            name.endsWith(".mp4") -> picture + tone + listOf("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest")
            name.endsWith(".m4a") -> tone + listOf("-c:a", "aac", "-b:a", "128k")
            else -> return null
        }
        val tmp = File(cache, "tmp-$name")
        val p = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args + listOf("-f", if (name.endsWith(".png")) "image2" else "mp4", tmp.path))
            .redirectErrorStream(true).start()
        p.inputStream.readBytes()
        if (p.waitFor() != 0 || !tmp.renameTo(out)) return null
        return out
    }

    private fun json(ex: HttpExchange, o: JsonObject) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(ex, 200, o.toString().toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun obj(vararg p: Pair<String, JsonElement>) = JsonObject(mapOf(*p))
    private fun str(s: String) = JsonPrimitive(s)
    private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    companion object {
        const val PORT = 8766
        private val TYPES = mapOf("m4a" to "audio/mp4", "mp4" to "video/mp4", "png" to "image/png")
    }
}
