/*
 * Turns media items sent from outside into playable songs, either from the library or as online
 * items, and starts the engine's queue with them. Items are mapped in order, and any that resolve
 * to nothing are dropped. The start index moves back by the items dropped before it and is then
 * clamped against the shorter resolved list.
 */
package com.ixsarix.sonoteca.player

import androidx.media3.common.MediaItem
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.online.OnlineSource

/**
 * Conversión de [MediaItem] externos a Songs reproducibles y arranque de la cola con ellas.
 * Los ids `lib:` se resuelven en la biblioteca; los ids `yt:` se convierten en elementos online.
 * Los demás se descartan.
 */
suspend fun PlaybackEngine.playExternalItems(items: List<MediaItem>, start: Int) {
    val mapped = items.map { item ->
        val id = item.mediaId
        when {
            id.startsWith("lib:") ->
                id.removePrefix("lib:").toLongOrNull()?.let { repo.song(it) }
            id.startsWith("yt:") -> {
                val videoId = id.removePrefix("yt:")
                val url = "https://www.youtube.com/watch?v=$videoId"
                // A missing title falls back to the bare video id, and a missing artist becomes an
                // empty string. The duration is unknown at this point, so it is set to 0.
                val title = item.mediaMetadata.title?.toString() ?: videoId
                val artist = item.mediaMetadata.artist?.toString()
                OnlineItem(
                    id = videoId,
                    url = url,
                    title = title,
                    channel = artist.orEmpty(),
                    durationSec = 0L,
                    thumb = OnlineSource.thumbFor(videoId),
                ).toSong()
            }
            else -> null
        }
    }
    val resolved = mapped.filterNotNull()
    // If nothing resolves, the current queue stays untouched.
    if (resolved.isEmpty()) return
    // Example: four items with the first dropped and start 2 leave three songs, and the requested
    // song is at index 1.
    playSongs(resolved, mapped.withIndex().count { (i, song) -> i < start && song != null }.coerceIn(resolved.indices))
}
