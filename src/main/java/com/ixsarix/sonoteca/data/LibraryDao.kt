/*
 * Room DAO over the songs, playlists, playlist_songs and history tables. Queries that return Flow
 * re-emit when their tables change, and the one-shot reads and writes are suspend functions.
 * Multi-step changes are open @Transaction methods built from the abstract queries, such as
 * deleting a song with its playlist links or appending to a playlist. Each of them either applies
 * in full or not at all.
 */
package com.ixsarix.sonoteca.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** Consultas de la biblioteca: canciones, playlists e historial. */
@Dao
abstract class LibraryDao {
    /**
     * Songs of the given kind, newest first by addedAt.
     */
    @Query("SELECT * FROM songs WHERE kind = :kind ORDER BY addedAt DESC")
    abstract fun byKind(kind: String): Flow<List<Song>>

    fun audio(): Flow<List<Song>> = byKind(Song.KIND_AUDIO)
    fun videos(): Flow<List<Song>> = byKind(Song.KIND_VIDEO)

    /**
     * The LEFT JOINs keep empty playlists, which get count 0 and seconds 0 through COALESCE. The
     * division is integer: songs of 1500, 2500 and 999 ms sum to 4999 ms, which gives 4 seconds.
     */
    @Query(
        "SELECT p.id, p.name, p.createdAt, COUNT(s.id) AS count, COALESCE(SUM(s.durationMs), 0) / 1000 AS seconds " +
            "FROM playlists p LEFT JOIN playlist_songs ps ON ps.playlistId = p.id LEFT JOIN songs s ON s.id = ps.songId " +
            "GROUP BY p.id ORDER BY p.createdAt DESC",
    )
    abstract fun playlists(): Flow<List<PlaylistRow>>

    /**
     * Rows are ordered by playlist and then by position, so each playlist's rows start with its
     * first songs.
     */
    @Query("SELECT ps.playlistId, s.uri, s.kind FROM playlist_songs ps JOIN songs s ON s.id = ps.songId ORDER BY ps.playlistId, ps.position")
    abstract fun playlistCovers(): Flow<List<PlaylistCoverRow>>

    @Query("SELECT s.* FROM songs s JOIN playlist_songs ps ON ps.songId = s.id WHERE ps.playlistId = :id ORDER BY ps.position")
    abstract fun playlistSongs(id: Long): Flow<List<Song>>

    @Query("SELECT * FROM songs WHERE id = :id")
    abstract suspend fun song(id: Long): Song?

    @Query("SELECT * FROM songs WHERE id IN (:ids)")
    abstract suspend fun songs(ids: List<Long>): List<Song>

    /**
     * At most one song per youtubeId and kind is returned.
     */
    @Query("SELECT * FROM songs WHERE youtubeId = :id AND kind = :kind LIMIT 1")
    abstract suspend fun byYoutubeId(id: String, kind: String): Song?

    @Query("SELECT * FROM songs WHERE uri = :uri LIMIT 1")
    abstract suspend fun byUri(uri: String): Song?

    @Query("SELECT uri FROM songs")
    abstract suspend fun allUris(): List<String>

    /**
     * On a constraint conflict the row is skipped and -1 is returned instead of an exception.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insert(song: Song): Long

    /**
     * NOT flips the stored flag, so 0 becomes 1 and 1 becomes 0.
     */
    @Query("UPDATE songs SET liked = NOT liked WHERE id = :id")
    abstract suspend fun toggleLike(id: Long)

    @Query("UPDATE songs SET playCount = playCount + 1, lastPlayed = :now WHERE id = :id")
    abstract suspend fun recordPlay(id: Long, now: Long)

    @Query("UPDATE songs SET title = :title, artist = :artist, album = :album WHERE id = :id")
    abstract suspend fun edit(id: Long, title: String, artist: String, album: String)

    @Query("DELETE FROM playlist_songs WHERE songId = :id")
    abstract suspend fun unlinkSong(id: Long)

    @Query("DELETE FROM songs WHERE id = :id")
    abstract suspend fun deleteSong(id: Long)

    @Transaction
    open suspend fun delete(id: Long) {
        unlinkSong(id)
        deleteSong(id)
    }

    @Query("SELECT id FROM songs WHERE uri = :uri")
    abstract suspend fun idsByUri(uri: String): List<Long>

    @Transaction
    open suspend fun deleteByUri(uri: String) {
        // Every row with that uri is deleted, each one through delete, so its links go too.
        idsByUri(uri).forEach { delete(it) }
    }

    /** Lo que no descargó la app (sin URL de origen); lo de su carpeta vuelve con el escaneo. */
    @Query("DELETE FROM songs WHERE sourceUrl IS NULL")
    abstract suspend fun deleteNotDownloadedRows(): Int

    /**
     * Removes links whose song no longer exists, as left behind by a bulk song delete.
     */
    @Query("DELETE FROM playlist_songs WHERE songId NOT IN (SELECT id FROM songs)")
    abstract suspend fun dropOrphanItems()

    @Transaction
    open suspend fun deleteNotDownloaded(): Int = deleteNotDownloadedRows().also { dropOrphanItems() }

    @Insert
    abstract suspend fun insertPlaylist(playlist: Playlist): Long

    @Query("SELECT * FROM playlists WHERE name = :name LIMIT 1")
    abstract suspend fun findPlaylist(name: String): Playlist?

    @Query("UPDATE playlists SET name = :name WHERE id = :id")
    abstract suspend fun renamePlaylist(id: Long, name: String)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :id")
    abstract suspend fun clearPlaylist(id: Long)

    @Query("DELETE FROM playlists WHERE id = :id")
    abstract suspend fun deletePlaylistRow(id: Long)

    @Transaction
    open suspend fun deletePlaylist(id: Long) {
        // The playlist's links are deleted before the playlist row.
        clearPlaylist(id)
        deletePlaylistRow(id)
    }

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId")
    abstract suspend fun removeFromPlaylist(playlistId: Long, songId: Long)

    /**
     * An empty playlist yields -1, so the first song goes in at position 0.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM playlist_songs WHERE playlistId = :playlistId")
    abstract suspend fun lastPosition(playlistId: Long): Int

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertItem(item: PlaylistSong): Long

    /** Añade al final las que aún no están; devuelve cuántas entraron. */
    @Transaction
    open suspend fun addToPlaylist(playlistId: Long, songIds: List<Long>): Int {
        // The position advances only when an insert succeeds, so positions stay contiguous. With
        // the last position at 4 and ids [7, 8, 9], where inserting 8 returns -1, song 7 goes in
        // at 5 and song 9 at 6, and the method returns 2.
        var position = lastPosition(playlistId)
        var added = 0
        for (id in songIds) {
            if (insertItem(PlaylistSong(playlistId, id, position + 1)) != -1L) { position++; added++ }
        }
        return added
    }

    @Query("SELECT * FROM history ORDER BY playedAt DESC")
    abstract fun history(): Flow<List<HistoryEntry>>

    @Query("SELECT * FROM history ORDER BY playedAt DESC LIMIT 1")
    abstract suspend fun lastHistory(): HistoryEntry?

    @Insert
    abstract suspend fun insertHistory(entry: HistoryEntry): Long

    @Query("UPDATE history SET playedAt = :playedAt, songId = :songId WHERE id = :id")
    abstract suspend fun touchHistory(id: Long, playedAt: Long, songId: Long?)

    /**
     * Deletes rows older than the cutoff and any row beyond the newest max. With max 100, at most
     * the 100 newest rows remain, and only those newer than the cutoff.
     */
    @Query("DELETE FROM history WHERE playedAt < :cutoff OR id NOT IN (SELECT id FROM history ORDER BY playedAt DESC LIMIT :max)")
    abstract suspend fun pruneHistory(cutoff: Long, max: Int)

    @Query("DELETE FROM history WHERE `key` = :key")
    abstract suspend fun removeHistory(key: String)

    @Query("DELETE FROM history")
    abstract suspend fun clearHistory()
}
