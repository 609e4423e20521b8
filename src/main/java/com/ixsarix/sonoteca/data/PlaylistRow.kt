package com.ixsarix.sonoteca.data

/** Resumen de una playlist: cantidad de canciones + duración total. */
data class PlaylistRow(
    val id: Long,
    val name: String,
    val createdAt: Long,
    val count: Int,
    val seconds: Long
)
