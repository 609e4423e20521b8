package com.ixsarix.sonoteca.data

import androidx.room.Entity

/** Relación canción-en-playlist con su posición. */
@Entity(tableName = "playlist_songs", primaryKeys = ["playlistId", "songId"])
data class PlaylistSong(
    val playlistId: Long,
    val songId: Long,
    val position: Int
)
