package com.ixsarix.sonoteca.data

/** Relación canción-en-playlist con su posición. */
data class PlaylistSong(
    val playlistId: Long,
    val songId: Long,
    val position: Int
)
