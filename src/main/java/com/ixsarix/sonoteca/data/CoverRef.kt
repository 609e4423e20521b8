package com.ixsarix.sonoteca.data

/** Una portada de playlist: el archivo de donde sale y si es un vídeo. */
data class CoverRef(val uri: String, val isVideo: Boolean)
