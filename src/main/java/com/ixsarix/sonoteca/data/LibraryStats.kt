package com.ixsarix.sonoteca.data

/** Estadísticas de la biblioteca completa. */
data class LibraryStats(val songs: Int, val seconds: Long, val artists: Int)
