/*
 * STAND-IN for NewPipe Extractor (not served by any registry reachable here): only the classes and
 * members that the app's online/OnlineSource.kt calls, written from those calls. They do their work
 * for real against the YouTube stand-in (stubs/servers/.../YouTubeServer.kt): every request goes
 * through the Downloader handed to NewPipe.init, and its JSON answers are parsed into these types.
 */
package org.schabi.newpipe.extractor.stream

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }

enum class MediaFormat(val suffix: String) { M4A("m4a"), WEBM("webm"), MPEG_4("mp4") }

class StreamInfoItem(
    url: String, name: String?, thumbnails: List<Image>,
    val uploaderName: String?, val duration: Long, val isShortFormContent: Boolean,
) : InfoItem(url, name, thumbnails)

open class Stream(val content: String, val format: MediaFormat?) {
    val isUrl: Boolean get() = true
    val deliveryMethod: DeliveryMethod get() = DeliveryMethod.PROGRESSIVE_HTTP
}

class AudioStream(content: String, format: MediaFormat?, val averageBitrate: Int) : Stream(content, format)

class VideoStream(content: String, format: MediaFormat?, val height: Int, val codec: String?) : Stream(content, format)

class StreamInfo(
    val name: String,
    val audioStreams: List<AudioStream>,
    val videoStreams: List<VideoStream>,
    val videoOnlyStreams: List<VideoStream>,
    val relatedItems: List<InfoItem>,
    val thumbnails: List<Image>,
) {
    companion object {
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val o = service.fetch("/api/watch", "v" to service.streamLHFactory.getId(url))
            fun list(key: String) = o[key]?.jsonArray.orEmpty().map { it.jsonObject }
            fun JsonObject.s(k: String) = get(k)?.jsonPrimitive?.content
            fun format(x: JsonObject) = MediaFormat.entries.firstOrNull { it.suffix == x.s("format") }
            fun video(x: JsonObject) = VideoStream(x.s("url")!!, format(x), service.int(x, "height"), x.s("codec"))
            return StreamInfo(
                name = o.s("title").orEmpty(),
                audioStreams = list("audio").map { AudioStream(it.s("url")!!, format(it), service.int(it, "bitrate")) },
                videoStreams = list("video").map(::video),
                videoOnlyStreams = list("videoOnly").map(::video),
                relatedItems = service.items(o, "related"),
                thumbnails = listOf(Image(o.s("thumbnail").orEmpty(), 90, 120)),
            )
        }
    }
}
