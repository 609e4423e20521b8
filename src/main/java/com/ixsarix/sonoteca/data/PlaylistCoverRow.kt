package com.ixsarix.sonoteca.data

/** Portada de una playlist: una imagen y su tipo. */
data class PlaylistCoverRow(
    val playlistId: Long,
    val uri: String,
    val kind: String
)
