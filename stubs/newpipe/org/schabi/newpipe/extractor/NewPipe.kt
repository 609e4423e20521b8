/*
 * STAND-IN for NewPipe Extractor (not served by any registry reachable here): only the classes and
 * members that the app's online/OnlineSource.kt calls, written from those calls. They do their work
 * for real against the YouTube stand-in (stubs/servers/.../YouTubeServer.kt): every request goes
 * through the Downloader handed to NewPipe.init, and its JSON answers are parsed into these types.
 */
package org.schabi.newpipe.extractor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchQueryHandler
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import java.net.URLEncoder

object NewPipe {
    private var downloader: Downloader? = null
    var preferredLocalization: Localization? = null; private set
    var preferredContentCountry: ContentCountry? = null; private set

    fun init(d: Downloader, localization: Localization, country: ContentCountry) {
        downloader = d; preferredLocalization = localization; preferredContentCountry = country
    }

    fun getDownloader(): Downloader = downloader ?: throw IllegalStateException("NewPipe.init was not called")
}

class ParsingException(message: String) : Exception(message)

open class Image(val url: String, val height: Int, val width: Int)

open class InfoItem(val url: String, val name: String?, val thumbnails: List<Image>)

/** The streaming service: the stand-in's address is the setting "sonoteca.youtube" (127.0.0.1 by default). */
class StreamingService internal constructor() {
    val baseUrl: String get() = System.getProperty("sonoteca.youtube") ?: "http://127.0.0.1:8766"
    val searchQHFactory = SearchQHFactory()
    val streamLHFactory = LinkHandlerFactory("/watch", "v")
    val playlistLHFactory = LinkHandlerFactory("/playlist", "list")

    class SearchQHFactory {
        fun fromQuery(query: String, contentFilters: List<String>, sortFilter: String) =
            SearchQueryHandler(query, contentFilters, sortFilter)
    }

    class LinkHandlerFactory(private val path: String, private val param: String) {
        /** The id in a YouTube link such as https://www.youtube.com/watch?v=<id>. */
        fun getId(url: String): String {
            val u = java.net.URI(url)
            if (u.host?.endsWith("youtube.com") != true || u.path != path) throw ParsingException("Not a YouTube link: $url")
            return u.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("$param=") }?.substringAfter('=')
                ?.takeIf { it.isNotEmpty() } ?: throw ParsingException("No $param in $url")
        }
    }

    /** GETs an API path of the stand-in through the app's Downloader and parses the JSON answer. */
    internal fun fetch(path: String, vararg query: Pair<String, String>): JsonObject {
        val q = query.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val res = NewPipe.getDownloader().get("$baseUrl$path?$q")
        if (res.responseCode != 200) throw ParsingException("HTTP ${res.responseCode} for $path")
        return Json.parseToJsonElement(res.responseBody).jsonObject
    }

    internal fun items(o: JsonObject, key: String): List<InfoItem> = o[key]?.jsonArray.orEmpty().map { it.jsonObject }.map { i ->
        val s = { k: String -> i[k]?.jsonPrimitive?.content }
        val thumbs = listOf(Image(s("thumbnail").orEmpty(), 90, 120))
        if (s("type") == "playlist") PlaylistInfoItem(s("url")!!, s("name"), thumbs, s("uploader"), i["count"]!!.jsonPrimitive.long)
        else StreamInfoItem(s("url")!!, s("name"), thumbs, s("uploader"), i["duration"]!!.jsonPrimitive.long, i["short"]?.jsonPrimitive?.booleanOrNull == true)
    }

    internal fun int(o: JsonObject, key: String) = o[key]!!.jsonPrimitive.int
}

object ServiceList {
    val YouTube = StreamingService()
}
