package com.ixsarix.sonoteca.online

import com.ixsarix.sonoteca.data.Song

/**
 * Un resultado de YouTube: un video o una playlist.
 *
 * @property id id del video (o de la playlist).
 * @property url página del video o de la playlist.
 * @property durationSec duración en segundos; 0 = desconocida.
 * @property count canciones de la playlist.
 */
data class OnlineItem(
    val id: String,
    val url: String,
    val title: String,
    val channel: String,
    val durationSec: Long,
    val thumb: String,
    val isPlaylist: Boolean = false,
    val count: Long = 0,
    val isVideo: Boolean = false,
) {
    /** La canción que reproduce el motor: id negativo estable a partir del id de YouTube. */
    fun toSong(): Song = Song(
        id = Song.onlineId(id),
        uri = url,
        title = title,
        artist = channel,
        durationMs = durationSec * 1000,
        sourceUrl = url,
        youtubeId = id,
        kind = if (isVideo) Song.KIND_VIDEO else Song.KIND_AUDIO,
    )
}
