package com.ixsarix.sonoteca.data

/** Tags ya resueltos de un archivo. */
data class FileMeta(val title: String, val artist: String, val album: String, val durationMs: Long)
