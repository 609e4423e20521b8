package com.ixsarix.sonoteca.data

/** Resumen de una playlist con sus portadas. */
data class PlaylistInfo(
    val id: Long,
    val name: String,
    val count: Int,
    val seconds: Long,
    val covers: List<CoverRef>
)
