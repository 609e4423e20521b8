/*
 * Builds a media item for a song and starts the main player. Online songs get a custom-scheme URI
 * and a thumbnail, and local ones their stored URI plus artwork read on the IO dispatcher.
 * Foreground video songs also drive the video image, and a fresh start waits for both players
 * first. Afterwards it connects the service, records play and history, and publishes state.
 */
package com.ixsarix.sonoteca.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.online.OnlineSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prepara el medio de [song] y empieza a reproducir. */
internal suspend fun PlaybackEngine.startPlayback(song: Song, positionMs: Long) {
    val uri: String
    val metadata: MediaMetadata
    if (song.isOnline) {
        uri = PlaybackEngine.ONLINE_SCHEME + "://" + song.youtubeId
        metadata = MediaMetadata.Builder()
            .setTitle(song.title)
            .setArtist(song.artist)
            .setArtworkUri(Uri.parse(OnlineSource.thumbFor(song.youtubeId ?: "")))
            .build()
    } else {
        // A null result leaves the metadata without a cover.
        val artwork = withContext(Dispatchers.IO) { artworkBytes(song) }
        uri = song.uri
        metadata = MediaMetadata.Builder()
            .setTitle(song.title)
            .setArtist(song.artist)
            .setAlbumTitle(song.album.ifBlank { null })
            .apply {
                if (artwork != null) setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            }
            .build()
    }
    val item = MediaItem.Builder()
        .setUri(uri)
        .setMediaId(song.id.toString())
        .setMediaMetadata(metadata)
        .build()
    player.setMediaItem(item, positionMs)
    player.prepare()
    // Effects attach only while equalizer is still null, using the session id available after
    // prepare.
    if (equalizer == null) attachEffects(player.audioSessionId)
    // El fundido de entrada solo aplica a inicios limpios de pista.
    if (crossfade && positionMs == 0L) player.volume = 0.05f * settings.volume
    if (song.isOnline && song.isVideo && foreground && positionMs == 0L) {
        // Vídeo en primer plano desde el inicio: se espera a que audio y
        // vídeo estén listos antes de arrancar.
        resolving = true
        publish()
        val ok = prepareVideoImage(song, 0)
        // waitBothReady runs only if the video image was prepared.
        val synced = ok && waitBothReady(song)
        resolving = false
        if (!synced) {
            videoError = true
            stopVideoImage(true)
        }
        // While waiting, the queue may have moved to another song, and then this call ends without
        // playing.
        if (queue.current != song.id) return
        // Both restart at zero so audio and video begin aligned; the video player seeks only when
        // synced.
        player.seekTo(0)
        if (synced) videoPlayer.seekTo(0)
    } else if (song.isOnline && song.isVideo && foreground) {
        // Vídeo reanudado a mitad: se prepara desde la posición indicada.
        prepareVideoImage(song, positionMs)
    } else if (!song.isOnline || !song.isVideo) {
        // Local or audio-only songs clear any video image, while online video in the background
        // leaves it untouched.
        stopVideoImage()
    }
    player.play()
    connectService()
    // Only local songs count plays; online ones load related songs at the end instead.
    if (!song.isOnline) repo.recordPlay(song.id)
    // Los fallos al guardar el historial se ignoran.
    runCatching { repo.recordHistory(song) }
    publish()
    if (song.isOnline) loadRelated(song)
}
