/*
 * Exposes the music and video catalogue held in the database as flows, and records plays, history,
 * tag edits and playlist changes through a single DAO. Database reads are passed through or
 * reshaped into view models such as playlist summaries and overall stats. Work that touches files
 * runs on the IO dispatcher and goes through Storage, either to save a finished download or to
 * match the library against the Sonoteca folder. The Settings flag sonotecaOnly makes the purge of
 * non-downloaded rows happen only once across runs.
 */
package com.ixsarix.sonoteca.data

import android.content.Context
import android.net.Uri
import com.ixsarix.sonoteca.core.library.PlayHistory
import com.ixsarix.sonoteca.core.library.TagParser
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/** Acceso al catálogo: base de datos y almacenamiento. */
class LibraryRepository(
    private val context: Context,
    private val db: SonotecaDb,
    private val settings: Settings,
) {
    private val dao = db.dao()

    val songs: Flow<List<Song>> = dao.audio()
    val videos: Flow<List<Song>> = dao.videos()

    /**
     * Re-emits whenever either the playlists or the covers change. Each playlist keeps at most the
     * first four covers, in the order the covers query returns them, and a playlist with no covers
     * gets an empty list.
     */
    val playlists: Flow<List<PlaylistInfo>> =
        combine(dao.playlists(), dao.playlistCovers()) { rows, covers ->
            val byId = covers.groupBy { it.playlistId }
            rows.map { pl ->
                PlaylistInfo(
                    pl.id,
                    pl.name,
                    pl.count,
                    pl.seconds,
                    byId[pl.id].orEmpty().take(4).map {
                        CoverRef(it.uri, it.kind == Song.KIND_VIDEO)
                    },
                )
            }
        }

    val history: Flow<List<HistoryEntry>> = dao.history()

    /**
     * The sum of durations is divided as a whole number, so a total of 90,500 ms gives 90 seconds.
     * Artists are counted by distinct exact strings.
     */
    val statsFlow: Flow<LibraryStats> = songs.map { list ->
        LibraryStats(
            songs = list.size,
            seconds = list.sumOf { it.durationMs } / 1_000,
            artists = list.map { it.artist }.toSet().size,
        )
    }

    fun playlistSongs(id: Long): Flow<List<Song>> = dao.playlistSongs(id)

    suspend fun song(id: Long): Song? = dao.song(id)

    /**
     * The result follows the order of the ids that were passed in. Ids with no row are dropped, so
     * the list can be shorter than the input.
     */
    suspend fun songs(ids: List<Long>): List<Song> {
        val byId = dao.songs(ids).associateBy { it.id }
        return ids.mapNotNull { byId[it] }
    }

    /**
     * The kind looked up is the one that addDownloaded and syncSonoteca store.
     */
    suspend fun byYoutubeId(id: String, video: Boolean): Song? =
        dao.byYoutubeId(id, if (video) Song.KIND_VIDEO else Song.KIND_AUDIO)

    suspend fun toggleLike(id: Long) {
        dao.toggleLike(id)
    }

    suspend fun recordPlay(id: Long) {
        dao.recordPlay(id, System.currentTimeMillis())
    }

    /**
     * Apunta una reproducción al historial global.
     *
     * Si [PlayHistory.shouldMerge] considera que continúa la última entrada, se
     * actualiza esa en vez de crear otra.
     */
    suspend fun recordHistory(song: Song) {
        val now = System.currentTimeMillis()
        val key = PlayHistory.key(song.youtubeId, song.id)
        val last = dao.lastHistory()
        // An id of zero or below counts as not in the library and is stored as null. When an entry
        // is merged, the last entry's songId is kept instead, so an existing link is not lost.
        val songId = song.id.takeIf { it > 0 }
        // A merge returns early and skips the pruning step, so pruning runs only after an insert.
        if (last != null && PlayHistory.shouldMerge(last.key, last.playedAt, key, now)) {
            dao.touchHistory(last.id, now, songId ?: last.songId)
            return
        }
        dao.insertHistory(
            HistoryEntry(
                key = key,
                songId = songId,
                youtubeId = song.youtubeId,
                title = song.title,
                artist = song.artist,
                durationMs = song.durationMs,
                kind = song.kind,
                playedAt = now,
            ),
        )
        // Descarta lo anterior al corte y limita el historial a 2000 entradas.
        dao.pruneHistory(PlayHistory.cutoff(now), PlayHistory.MAX_ITEMS)
    }

    suspend fun removeFromHistory(key: String) {
        dao.removeHistory(key)
    }

    suspend fun clearHistory() {
        dao.clearHistory()
    }

    /** Edita las etiquetas; un título o artista en blanco conserva el valor actual. */
    suspend fun edit(id: Long, title: String, artist: String, album: String) {
        // If the id has no row, nothing happens. The album is always replaced, so a blank album
        // clears it.
        val current = dao.song(id) ?: return
        dao.edit(
            id = id,
            title = title.ifBlank { current.title },
            artist = artist.ifBlank { current.artist },
            album = album,
        )
    }

    /** Borra el registro y, si [deleteFile] es cierto, también el archivo. */
    suspend fun delete(song: Song, deleteFile: Boolean): Boolean = withContext(Dispatchers.IO) {
        // The row is deleted first, whether or not the file deletion succeeds. The result is true
        // when the file is kept, and otherwise whatever Storage.deleteFile returns.
        dao.delete(song.id)
        if (deleteFile) Storage.deleteFile(context, song.uri) else true
    }

    // --- Playlists ---

    suspend fun createPlaylist(name: String, songIds: List<Long> = emptyList()): Long {
        val id = dao.insertPlaylist(Playlist(name = playlistName(name)))
        if (songIds.isNotEmpty()) dao.addToPlaylist(id, songIds)
        return id
    }

    /** Reutiliza una playlist del mismo nombre o la crea. */
    suspend fun findOrCreatePlaylist(name: String): Long =
        dao.findPlaylist(playlistName(name))?.id ?: createPlaylist(name)

    suspend fun renamePlaylist(id: Long, name: String) {
        dao.renamePlaylist(id, playlistName(name))
    }

    // The name a playlist is stored and looked up under: a name that is empty after trimming, such
    // as "  ", becomes the default name.
    private fun playlistName(name: String) = name.trim().ifEmpty { "Mi playlist" }

    suspend fun deletePlaylist(id: Long) {
        dao.deletePlaylist(id)
    }

    suspend fun addToPlaylist(id: Long, songIds: List<Long>): Int =
        dao.addToPlaylist(id, songIds)

    suspend fun removeFromPlaylist(playlistId: Long, songId: Long) {
        dao.removeFromPlaylist(playlistId, songId)
    }

    /**
     * Guarda un archivo descargado y lo inserta en la biblioteca. Si el archivo ya
     * está registrado, devuelve el id existente sin duplicar.
     *
     * @param sourceUrl página original de donde se bajó.
     * @param youtubeId identificador de YouTube del contenido.
     */
    suspend fun addDownloaded(
        file: File,
        sourceUrl: String,
        youtubeId: String?,
        video: Boolean,
        subfolder: String?,
    ): Long = withContext(Dispatchers.IO) {
        val mime = if (video) "video/mp4" else "audio/mpeg"
        // The temporary file must still exist when it is saved. Metadata is then read from the
        // saved copy, and only after that is the temporary file deleted.
        val uri = Storage.save(context, file, mime, video, subfolder)
        val meta = Storage.readMeta(context, Uri.parse(uri), file.name)
        file.delete()
        val song = Song(
            uri = uri,
            title = meta.title,
            artist = meta.artist,
            album = meta.album,
            durationMs = meta.durationMs,
            sourceUrl = sourceUrl,
            youtubeId = youtubeId,
            kind = if (video) Song.KIND_VIDEO else Song.KIND_AUDIO,
        )
        val id = dao.insert(song)
        // An insert result of -1 is treated as a row with this uri already existing, so the
        // existing row's id is returned instead.
        if (id == -1L) dao.byUri(uri)!!.id else id
    }

    /**
     * Sincroniza con la carpeta "Sonoteca/" de la memoria:
     *   1) si aún no se hizo, quita lo que no se descargó,
     *   2) quita registros cuyos archivos ya no existen, y
     *   3) añade los archivos nuevos de la carpeta.
     */
    suspend fun syncSonoteca(): SyncResult = withContext(Dispatchers.IO) {
        var added = 0
        var removed = 0

        // The flag is set only after the purge has returned. If the purge throws, the flag stays
        // unset and the purge runs again on the next sync.
        if (!settings.sonotecaOnly) {
            removed += dao.deleteNotDownloaded()
            settings.sonotecaOnly = true
        }

        for (uri in dao.allUris()) {
            if (!Storage.exists(context, uri)) {
                dao.deleteByUri(uri)
                removed++
            }
        }

        // The uris are read again after the removals, so files whose rows were just deleted can be
        // added back. Keys are compared through fileKey rather than as raw uri strings.
        val known = dao.allUris().map(Storage::fileKey).toHashSet()
        for (file in Storage.scanSonoteca(context)) {
            // The add call fails for keys already in the set, so a file found twice in one scan is
            // inserted only once.
            if (!known.add(Storage.fileKey(file.uri.toString()))) continue
            val meta = Storage.readMeta(context, file.uri, file.name)
            val song = Song(
                uri = file.uri.toString(),
                title = meta.title,
                artist = meta.artist,
                album = meta.album,
                durationMs = meta.durationMs,
                kind = if (file.video) Song.KIND_VIDEO else Song.KIND_AUDIO,
            )
            // Rows the database rejects are not counted as added.
            if (dao.insert(song) != -1L) added++
        }
        SyncResult(added, removed)
    }

    /** Búsqueda sobre un conjunto ya cargado. */
    fun search(all: List<Song>, query: String): List<Song> = all.filter { song ->
        TagParser.matches(query, song.title, song.artist, song.album)
    }
}
