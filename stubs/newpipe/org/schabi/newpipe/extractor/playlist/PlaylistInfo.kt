/*
 * STAND-IN for NewPipe Extractor (not served by any registry reachable here): only the classes and
 * members that the app's online/OnlineSource.kt calls, written from those calls. They do their work
 * for real against the YouTube stand-in (stubs/servers/.../YouTubeServer.kt): every request goes
 * through the Downloader handed to NewPipe.init, and its JSON answers are parsed into these types.
 */
package org.schabi.newpipe.extractor.playlist

import kotlinx.serialization.json.jsonPrimitive
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService

class PlaylistInfoItem(url: String, name: String?, thumbnails: List<Image>, val uploaderName: String?, val streamCount: Long) :
    InfoItem(url, name, thumbnails)

class PlaylistInfo(val name: String, val relatedItems: List<InfoItem>) {
    companion object {
        fun getInfo(service: StreamingService, url: String): PlaylistInfo {
            val o = service.fetch("/api/playlist", "list" to service.playlistLHFactory.getId(url))
            return PlaylistInfo(o["name"]!!.jsonPrimitive.content, service.items(o, "items"))
        }
    }
}
